/**
 * Constant labels and texts for the menus, dialogs, soft keys and paged screens. The long texts
 * use "/n" for a new line and "/p" for a new page, which TextPager.paginate reads.
 */
public final class Texts {
   public static final String[] menuItems = new String[]{"New Game", "Load Game", "Help", "About", "Sound", "Exit"};
   /**
    * Has the same length and order as menuItems, so both menus share item indexes; only the first
    * two labels differ.
    */
   public static final String[] pauseMenuItems = new String[]{"Continue", "Save Game", "Help", "About", "Sound", "Exit"};
   public static final String loadingText = "Loading...";
   public static final String quitText = "Quit  Game ?";
   public static final String yesText = "Yes";
   public static final String noText = "No";
   public static final String thankYouText = "Thank You";
   public static final String spaceText = " ";
   /**
    * Indexed labels for the soft keys.
    */
   public static final String[] softKeyLabels = new String[]{"Select", "Back", "Menu"};
   public static final String volumeText = "Volume";
   /**
    * Ends with "/p", which paginate stops at, so no empty page follows.
    */
   public static final String introText = "Introduction:/nAre there really more civilized beings ever existed before human beings? Scientists have received strong life waves from the North Atlantic ice cap. Pictures from satellite also show that a huge range of architecture there. Is it ogygian beings or just military base of some powerful nation? Ada, an agent will investigate it./pControls:/nDown/8/nLeft/4/nRight/6/nFire Up/2/nJump/5/nJump Left/1/nJump Right/3/nMissile/7/nSelect/ Leftsoftkey/nBack/Rightsoftkey/p";
   /**
    * Shown by HelpScreen; uses only line breaks, so pagination alone decides where its pages end.
    */
   public static final String copyrightText = "Copyright/nACME GAMES/nDistributed by Example Distribution/n Information and Support/nACME GAMES/nwww.acmegames.example/nsupport@acmegames.example/n(c) 2006 ACME GAMES";
   public static final String scoreLabel = "Score";
}
