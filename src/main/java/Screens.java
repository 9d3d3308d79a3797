/**
 * Builds the four screens for a canvas and stores them in the shared screens array: intro, volume,
 * title and help at indexes 0 to 3.
 */
public final class Screens {
   public static IntroScene introScene;
   public static VolumeScreen volumeScreen;
   public static TitleScreen titleScreen;
   public static HelpScreen helpScreen;
   public static Screen[] screens = new Screen[]{introScene, volumeScreen, titleScreen, helpScreen};

   public Screens(GameCanvas canvas) {
      screens[0] = new IntroScene(canvas);
      screens[1] = new VolumeScreen(canvas);
      screens[2] = new TitleScreen(canvas);
      screens[3] = new HelpScreen(canvas);
   }
}
