package ata.kraken.heckfire.resources;

public final class R {
	private R () {}
	
    public static final class mipmap {
        private mipmap() {}
        
        public static final int ic_background=2131427328;
        public static final int ic_foreground=2131427329;
    }
    
    public static final class drawable {
        private drawable() {}
        
        public static final int app_icon = 2131165269;
        public static final int app_icon_round = 2131165272;
    }
}
