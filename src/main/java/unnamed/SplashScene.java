/*
 * Runs the startup sequence as a state machine on the static state: 1 shows a logo for a set time,
 * 0 shows a second logo for 3500 ms, 2 is a language menu, 3 a sound prompt and 4 a title screen,
 * after which state becomes -1 and another scene is started. Each transition releases the current
 * image through onFocusChanged(false), sets the new state, then calls activate(false), which loads
 * that state's images only when the fields are null. onDraw drives the timed states and onKeyDown
 * drives the rest. The timer and elapsed counter are reset or reused between states.
 */
package unnamed;

import main.TemplateMIDlet;

public class SplashScene extends BaseScene {
   /**
    * Static, so it survives between instances; the constructor only overwrites it when logoEnabled
    * is non-null.
    */
   public static byte state = 0;
   BitmapHolder image = null;
   /**
    * Counts up in states 0 and 1 and counts down from 600 in state 4.
    */
   long elapsed = 0L;
   short languageCount;
   int yOffset;
   byte selectedIndex;
   BitmapHolder titleImage;
   GameCore game = (GameCore)this.getUserData();
   int duration = 3500;

   public SplashScene() {
      // With logoEnabled null, state keeps its previous static value.
      if (TemplateMIDlet.logoEnabled != null) {
         if (TemplateMIDlet.logoEnabled.equals("true")) {
            state = 1;
         } else {
            state = 0;
         }
      }

      if (GameCore.useFallbackLang) {
         // hintLabels holds the names in the first half and the descriptions in the second, so
         // languageCount is half its length.
         this.languageCount = (short)(GameCore.hintLabels.length >> 1);
      }

   }

   @Override
   public void activate(boolean resumed) {
      GameCore.timer.reset();
      // Loading only happens on entering the slot, not on a resume; it loads the image for the
      // current state and resets soft keys.
      if (!resumed) {
         switch(state) {
         // A resource id is chosen per state; state 3 has no image.
         case 0:
            if (this.image == null) {
               this.image = new BitmapHolder();
               this.image.load(1027, null);
            }
            break;
         case 1:
            if (this.image == null) {
               this.image = new BitmapHolder();
               this.image.load(1025, null);
            }
            break;
         case 2:
         default:
            break;
         case 3:
            this.image = null;
            break;
         case 4:
            if (this.image == null) {
               this.image = new BitmapHolder();
               // Screens up to 480 pixels high get a different image from taller ones.
               if (GameCore.screenHeight <= 480) {
                  this.image.load(1028, null);
               } else {
                  this.image.load(47104, null);
               }
            }

            if (this.titleImage == null) {
               this.titleImage = new BitmapHolder();
               this.titleImage.load(1026, null);
            }
         }

         ResourceStore.clearCache();
         SoftKeys.unregisterButtons();
         SoftKeys.mode = 0;
         SoftKeys.placeButtons();
      }

   }

   @Override
   public void onFocusChanged(boolean suspended) {
      // Only suspended=false releases the image, and the scene calls it that way itself before
      // each state change so the next activate(false) can load.
      if (!suspended && this.image != null) {
         this.image.destroy();
         this.image = null;
         ResourceStore.clearCache();
      }

   }

   @Override
   protected void onKeyDown(int key) {
      // The index restarts from MainCanvas.cursorIndex on every key, so that value takes
      // precedence over the previous local one.
      this.selectedIndex = (byte)MainCanvas.cursorIndex;
      switch(state) {
      case 2:
         switch(key) {
         // Keys 1 and 18 decrement and keys 6 and 24 increment, wrapping around; with 3 languages,
         // stepping down from 0 gives 2 and stepping up from 2 gives 0.
         case 1:
         case 18:
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
               this.selectedIndex = (byte)(this.languageCount - 1);
            }
            break;
         case 6:
         case 24:
            ++this.selectedIndex;
            if (this.selectedIndex > this.languageCount - 1) {
               this.selectedIndex = 0;
            }
            break;
         case 8:
         case 21:
            // The language is loaded only in fallback mode, but the state moves on to 3 either
            // way.
            if (GameCore.useFallbackLang) {
               GameCore.languageIndex = this.selectedIndex;
               this.game.loadLanguage(GameCore.languageIndex);
            }

            // activate must follow the state change so it loads the next state's images.
            state = 3;
            SoftKeys.unregisterButtons();
            SoftKeys.placeButtons();
            this.activate(false);
            break;
         default:
            break;
         }
         break;
      case 3:
         switch(key) {
         case 27:
            // Both keys lead to state 4: key 27 turns sound on and plays sound 0, key 29 turns it
            // off.
            this.game.soundLabel = 24;
            GameCore.soundOn = true;
            MainCanvas.instance2.playSound((byte)0);
            // Releases the current image so activate(false) loads the title one for state 4.
            this.onFocusChanged(false);
            state = 4;
            this.activate(false);
            break;
         case 29:
            this.game.soundLabel = 25;
            GameCore.soundOn = false;
            this.onFocusChanged(false);
            state = 4;
            this.activate(false);
         }
         break;
      case 4:
         switch(key) {
         case 8:
         case 21:
            // Exit resets the gaps, frees both images and hintLabels, and sets state -1, which no
            // branch of onKeyDown or onDraw handles, before switching scene.
            GameCore.gapY = 0;
            GameCore.gapX = 0;
            this.onFocusChanged(false);
            this.titleImage.destroy();
            GameCore.hintLabels = null;
            state = -1;
            this.changeScene(2, true);
         }
         break;
      default:
         return;
      }

   }

   @Override
   public void onDraw(Graphics g) {
      // Every frame starts with a fill; states 0 and 1 also advance timing and change state once
      // elapsed reaches duration.
      int imageY = 0;
      int imageX = 0;
      if (this.image != null) {
         // Centres the image, since the subtraction binds before the shift; e.g. screen 240 and
         // image 200 give x 20.
         imageX = GameCore.screenWidth - this.image.getWidth() >> 1;
         imageY = GameCore.screenHeight - this.image.getHeight() >> 1;
      }

      GameCore.renderer.fill(g, -16777216);
      switch(state) {
      case 0:
         GameCore.renderer.fill(g, -16777216);
         // Needs image to be non-null, which activate ensured for this state.
         GameCore.renderer.drawImage(g, this.image, imageX, imageY, 0, 0, this.image.getWidth(), this.image.getHeight(), 0, 0);
         GameCore.timer.update();
         // Frames that took longer than a second are not counted.
         this.elapsed += GameCore.timer.getDeltaMillis() > 1000 ? 0L : (long)GameCore.timer.getDeltaMillis();
         if (this.elapsed >= this.duration) {
            MainCanvas.inputEnabled = true;
            this.elapsed = 0L;
            // Moves to the language menu in fallback mode, otherwise straight to the sound prompt.
            if (GameCore.useFallbackLang) {
               state = 2;
            } else {
               state = 3;
            }

            this.onFocusChanged(false);
            this.activate(false);
         }
         break;
      case 1:
         GameCore.renderer.fill(g, -1);
         GameCore.renderer.drawImage(g, this.image, imageX, imageY, 0, 0, this.image.getWidth(), this.image.getHeight(), 0, 0);
         GameCore.timer.update();
         // Unlike state 0, long frames count in full here.
         this.elapsed += GameCore.timer.getDeltaMillis();
         if (this.elapsed >= this.duration) {
            this.elapsed = 0L;
            this.onFocusChanged(false);
            // State 1 always leads to state 0, so this logo comes first when it is enabled.
            state = 0;
            this.activate(false);
         }
         break;
      case 2:
         int itemHeight = GameCore.iconSize;
         // Rounds iconSize up to even, e.g. 15 becomes 16 and the gap is then 16>>2 = 4. With
         // screen height 320, iconSize 16, gap 4 and 3 languages, the list starts at 160 - 30 =
         // 130.
         if (itemHeight % 2 != 0) {
            ++itemHeight;
         }

         MainCanvas.slotY = null;
         // Replaced each frame with one y value per row; slotX is the column a quarter of the way
         // across.
         MainCanvas.slotY = new int[this.languageCount];
         int gap = itemHeight >> 2;
         // Centers the list block vertically: languageCount rows each of iconSize plus gap.
         this.yOffset = (GameCore.screenHeight >> 1) - ((GameCore.iconSize + gap) * this.languageCount >> 1);

         for(byte i = 0; i < this.languageCount; ++i) {
            MainCanvas.slotX = GameCore.screenWidth >> 2;
            MainCanvas.slotY[i] = this.yOffset;
            // The selected row is drawn in a different colour from the others.
            if (i == this.selectedIndex) {
               GameCore.setFontAndColor(GameCore.painter, (byte)0, -65536);
            } else {
               GameCore.setFontAndColor(GameCore.painter, (byte)0, -1);
            }

            GameCore.painter.drawString(g, 0, this.yOffset, GameCore.hintLabels[i], 0, 32);
            this.yOffset += GameCore.iconSize + gap;
         }

         GameCore.setFontAndColor(GameCore.painter, (byte)1, -1);
         if (GameCore.swapped) {
            // Description for the selection sits languageCount entries after its name.
            GameCore.painter.drawString(g, -2, 0, GameCore.hintLabels[this.selectedIndex + this.languageCount], 0, 20);
         }
         break;
      case 3:
         GameCore.setFontAndColor(GameCore.painter, (byte)0, -1);
         GameCore.painter.drawString(g, 0, 0, GameCore.labels[7], 0, 34);
         GameCore.drawSoftKeys((byte)2, (byte)3, g);
         break;
      case 4:
         // Restarting at 600 whenever elapsed goes negative makes it cycle, and the label below is
         // drawn only while less than 200 ms of a cycle remain.
         if (this.elapsed < 0L) {
            this.elapsed = 600L;
         }

         GameCore.timer.update();
         this.elapsed -= GameCore.timer.getDeltaMillis();
         GameCore.renderer.fill(g, -16250871);
         GameCore.setFontAndColor(GameCore.painter, (byte)1, -1);
         GameCore.renderer.drawImage(g, this.image, imageX, 0, 0, 0, this.image.getWidth(), this.image.getHeight(), 0, 1);
         int screenHeight = GameCore.screenHeight;
         int screenWidth = GameCore.screenWidth;
         // Screens up to 132 pixels wide pin the title at x 1 instead of centring it; in both
         // cases it sits on the bottom edge.
         if (GameCore.screenWidth <= 132) {
            GameCore.renderer.drawImage(g, this.titleImage, 1, GameCore.screenHeight - this.titleImage.getHeight(), 0, 0, this.titleImage.getWidth(), this.titleImage.getHeight(), 0, 1);
         } else {
            GameCore.renderer.drawImage(g, this.titleImage, GameCore.screenWidth - this.titleImage.getWidth() >> 1, GameCore.screenHeight - this.titleImage.getHeight(), 0, 0, this.titleImage.getWidth(), this.titleImage.getHeight(), 0, 1);
         }

         if (this.elapsed < 200L) {
            GameCore.painter.drawString(g, (-1 - GameCore.screenWidth / 100), (1 - GameCore.screenHeight / 100 - 20), GameCore.labels[13], 0, 20);
         }
      }

      GameCore.renderer.render(g);
   }

   @Override
   protected void onTick(Graphics g) {
   }

   @Override
   public void destroy() {
      // Frees only image; titleImage is released only on the exit path of state 4.
      if (this.image != null) {
         this.image.destroy();
         this.image = null;
      }

   }
}
