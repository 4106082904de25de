package unnamed;

import com.javaground.android.AndroidBridgeActivity;

public class ScreenManager {

    private static ScreenManager instance;
    private AppMidlet game;
    private AndroidView currentScreen;
    private Popup currentDialog;

    private ScreenManager() {
        AppHost.attachTarget(this);
    }

    /**
     * Keeps one instance per game; asking with a different game drops the old instance and builds
     * a new one.
     */
    public static ScreenManager getInstance(AppMidlet game) {
        if (instance != null && instance.getGame() != game)
            instance = null;

        if (instance == null) {
            instance = new ScreenManager();
            instance.setGame(game);
        }
        return instance;
    }

    private AppMidlet getGame() {
        return game;
    }

    /**
     * A full view replaces any shown dialog; the first view is installed in the activity, later
     * views only hide the current one. Anything else is taken as a Popup, so passing another
     * Displayable type throws.
     */
    public void setScreen(Displayable screen) {
        if (screen instanceof AndroidView) {
            if (currentDialog != null) {
                currentDialog.hide();
                currentDialog = null;
            }
            AndroidView view = (AndroidView) screen;
            if (currentScreen == null) {
                currentScreen = view;
                AndroidBridgeActivity activity = AppHost.getActivity();
                activity.setCurrentView(view);
                activity.setContentView(AppHost.getView());
            } else
                currentScreen.onHide();
        } else {
            if (currentScreen != null)
                currentScreen.onShow();
            currentDialog = (Popup) screen;
            currentDialog.show();
        }
    }

    public void setGame(AppMidlet game) {
        this.game = game;
    }
}
