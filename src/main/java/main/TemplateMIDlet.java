/*
 * Bootstraps the game when the platform creates the application. The first onCreate builds the
 * MainCanvas and registers it with the ScreenManager singleton. It also reads logo, locale and
 * cheat settings from application properties into static fields. A later onCreate hides the canvas
 * instead, onStart shows it, and setPaused asks it for state 3.
 */
package main;

import unnamed.AppMidlet;
import unnamed.GameCanvas;
import unnamed.MainCanvas;
import unnamed.ScreenManager;

public class TemplateMIDlet extends AppMidlet
{
    public static String logoEnabled;
    public static String locale;
    public static ScreenManager gameManager;
    public static boolean cheatActive = false;
    public static String cheatEnabled;

    public static TemplateMIDlet instance = null;

    public TemplateMIDlet()
    {
        this.instance = this;
    }
    public GameCanvas game;
    public static TemplateMIDlet getInstance()
    {
        return instance;
    }

    @Override
    public void onCreate()
    {
        // game is null only the first time; a repeated onCreate on the same object skips setup and
        // calls onHide on the existing canvas.
        if(this.game == null)
        {
           this.game = new MainCanvas(this);
           this.gameManager = ScreenManager.getInstance(this);
            this.gameManager.setScreen(this.game);
            // A missing property becomes the text "false"; the setting stays a string and is not
            // parsed.
            this.logoEnabled = instance.getProperty("Client-Logo-Enabled");
            if(this.logoEnabled == null)
            {
                this.logoEnabled = "false";
            }

            // Locale falls back to a second property and stays null when neither is set.
            this.locale = instance.getProperty("Locale");
            if(this.locale == null)
            {
                this.locale = instance.getProperty("Glu-Locale");
            }

            this.cheatEnabled = instance.getProperty("Cheat-Enabled");
            if(this.cheatEnabled == null)
            {
                this.cheatEnabled = instance.getProperty("Glu-Cheat-Enabled");
            }

            // After the two lookups a missing value becomes "false", so the check below always has
            // a non-null string.
            if(this.cheatEnabled == null)
            {
                this.cheatEnabled = "false";
            }
            // Only the exact, case-sensitive text "true" switches cheatActive on.
            if((this.cheatEnabled != null) && this.cheatEnabled.equals("true"))
            {
              this.cheatEnabled = "true";
              this.cheatActive = true;
            }
        }
        else
        {
            this.game.onHide();
        }
    }

    @Override
    public void onStart()
    {
        this.game.onShow();
    }

    @Override
    public void setPaused(boolean paused)
    {
        // State 3 is requested on every call, whatever paused holds.
        this.game.requestState(3);
    }
}
