package ata.helpfish;

/**
 * The support screen that the manifest declares. Its behaviour lives in BaseHelpfishActivity.
 */
public class HelpfishActivity extends BaseHelpfishActivity {
}
