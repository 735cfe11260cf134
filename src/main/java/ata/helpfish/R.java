package ata.helpfish;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int gradientEndColor = 2130903200;
        public static final int gradientStartColor = 2130903201;
        public static final int strokeColor = 2130903290;
        public static final int strokeWidth = 2130903291;
        public static final int typefaceAsset = 2130903343;
    }

    public static final class array {
        private array() {}

        public static final int tickets_list_bg_colors = 2130837504;
    }

    public static final class color {
        private color() {}

        public static final int hf_dark_purple = 2131034195;
        public static final int hf_greyish_blue = 2131034196;
        public static final int hf_greyish_purple = 2131034197;
        public static final int hf_light_shadow = 2131034198;
        public static final int hf_red = 2131034199;
        public static final int hf_shadow = 2131034200;
        public static final int hf_text_blue = 2131034201;
        public static final int hf_text_brown = 2131034202;
        public static final int hf_text_dark_grey = 2131034203;
        public static final int hf_text_gradient_blue = 2131034204;
        public static final int hf_text_grey = 2131034205;
        public static final int hf_text_pale_blue = 2131034206;
        public static final int hf_text_purple = 2131034207;
        public static final int hf_text_red = 2131034208;
        public static final int hf_text_yellow = 2131034209;
        public static final int hf_yellow = 2131034210;
    }

    public static final class dimen {
        private dimen() {}

        public static final int medium_text_size = 2131099766;
        public static final int small_text_size = 2131099782;
    }

    public static final class drawable {
        private drawable() {}

        public static final int hf_agent_message_bubble = 2131165317;
        public static final int hf_arrow = 2131165318;
        public static final int hf_background = 2131165319;
        public static final int hf_button_back = 2131165320;
        public static final int hf_button_back_active = 2131165321;
        public static final int hf_button_back_inactive = 2131165322;
        public static final int hf_button_close = 2131165323;
        public static final int hf_button_close_active = 2131165324;
        public static final int hf_button_close_inactive = 2131165325;
        public static final int hf_button_green = 2131165326;
        public static final int hf_button_green_active = 2131165327;
        public static final int hf_button_green_inactive = 2131165328;
        public static final int hf_button_send = 2131165329;
        public static final int hf_button_send_active = 2131165330;
        public static final int hf_button_send_disabled = 2131165331;
        public static final int hf_button_send_inactive = 2131165332;
        public static final int hf_failed_message_bubble = 2131165333;
        public static final int hf_footer_bg = 2131165334;
        public static final int hf_header_bg = 2131165335;
        public static final int hf_ic_unread_messages = 2131165336;
        public static final int hf_icon_ata_logo = 2131165337;
        public static final int hf_icon_resend = 2131165338;
        public static final int hf_list_item_ticket_bg = 2131165339;
        public static final int hf_rounded_rect_red = 2131165340;
        public static final int hf_rounded_rect_white = 2131165341;
        public static final int hf_rounded_rect_yellow = 2131165342;
        public static final int hf_sender_icon_background = 2131165343;
        public static final int hf_system_message_bubble = 2131165344;
        public static final int hf_text_input_bar_bg = 2131165345;
        public static final int hf_user_message_bubble = 2131165346;
    }

    public static final class id {
        private id() {}

        public static final int button_back = 2131230767;
        public static final int button_close = 2131230768;
        public static final int button_create = 2131230769;
        public static final int button_resend = 2131230770;
        public static final int button_send = 2131230771;
        public static final int content = 2131230793;
        public static final int emptyListLabel = 2131230804;
        public static final int header = 2131230814;
        public static final int header_title = 2131230815;
        public static final int icon = 2131230818;
        public static final int list_messages = 2131230834;
        public static final int loadingIndicator = 2131230835;
        public static final int new_message_container = 2131230842;
        public static final int recyclerView = 2131230875;
        public static final int text_message = 2131230917;
        public static final int text_timestamp = 2131230918;
        public static final int text_title = 2131230919;
        public static final int text_unread_number = 2131230920;
    }

    public static final class layout {
        private layout() {}

        public static final int hf_activity = 2131361827;
        public static final int hf_fragment_create_ticket = 2131361828;
        public static final int hf_fragment_root = 2131361829;
        public static final int hf_fragment_ticket = 2131361830;
        public static final int hf_fragment_tickets_list = 2131361831;
        public static final int hf_list_item_message_agent = 2131361832;
        public static final int hf_list_item_message_failed = 2131361833;
        public static final int hf_list_item_message_system = 2131361834;
        public static final int hf_list_item_message_user = 2131361835;
        public static final int hf_list_item_ticket = 2131361836;
        public static final int hf_list_item_tickets_section_title = 2131361837;
        public static final int hf_text_input_bar = 2131361838;
    }

    public static final class string {
        private string() {}

        public static final int a_thinking_ape = 2131558401;
        public static final int active_tickets = 2131558441;
        public static final int app_name = 2131558442;
        public static final int default_error_message = 2131558486;
        public static final int default_font = 2131558487;
        public static final int empty_tickets_list_caps = 2131558489;
        public static final int failed = 2131558490;
        public static final int greeting_ca_message = 2131558503;
        public static final int hello_how_can_i_help_you = 2131558504;
        public static final int help = 2131558505;
        public static final int help_ticket = 2131558506;
        public static final int history = 2131558507;
        public static final int just_now = 2131558508;
        public static final int new_chat = 2131558510;
        public static final int new_ticket = 2131558511;
        public static final int new_ticket_caps = 2131558512;
        public static final int send = 2131558521;
        public static final int sending = 2131558522;
        public static final int ticket_title = 2131558542;
    }

    public static final class style {
        private style() {}

        public static final int WhiteBlueGradientText = 2131624227;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] CustomFontTextView = { 2130903200, 2130903201, 2130903290, 2130903291, 2130903343 };
        public static final int CustomFontTextView_gradientEndColor = 0;
        public static final int CustomFontTextView_gradientStartColor = 1;
        public static final int CustomFontTextView_strokeColor = 2;
        public static final int CustomFontTextView_strokeWidth = 3;
        public static final int CustomFontTextView_typefaceAsset = 4;
    }
}
