/*
 * Runs a word-unscramble puzzle screen. The board shows the letters of the answer as tiles, and
 * the player moves a cursor along the home row and places tiles one by one into the answer row.
 * Each tile is a Tween that update advances while state walks from play through checking, optional
 * auto-solve, a decode animation and a fade-out to state 7. paint reads the same fields to draw
 * the board, scrolling message, tiles, sweeping underline, noise, hint text and fade. Hints reveal
 * a prefix of the answer and lower the score tier that getCurrentScore multiplies by the word
 * length.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Registers itself as the soft-key callback, so Erase, Hint and Solve presses arrive in onEvent.
 */
public final class ScrambleScreen extends SoftKeyScreen implements EventHandler {
	private SpriteImage[] uiSprites;
	private SpriteImage[] boardSprites;
	private GameCanvas2 eraseButton = null;
	private GameCanvas2 hintButton = null;
	private GameCanvas2 solveButton = null;
	/**
	 * 0 playing, 1 checking the answer, 2 solve requested, 3 auto-solving,
	 * 4 and 5 decode animation, 6 fading out, 7 done
	 */
	private int state = 0;
	private char[] scrambled = null;
	private String answer = null;
	private String hintText = null;
	private String message = null;
	private int messageWidth = 0;
	private int messageScroll = 0;
	private int scrollTimer = 0;
	/**
	 * Tile indices in placement order: answer slot i holds tiles[placedOrder[i]], and eraseLast
	 * pops from the end.
	 */
	private int[] placedOrder = null;
	private int placedCount = 0;
	/**
	 * homeX and homeY give the resting position of each tile in the home row, indexed like
	 * scrambled and tiles.
	 */
	private int[] homeX = null;
	private int[] homeY = null;
	/**
	 * tiles[i] animates the letter scrambled[i]; only its x and y are used for drawing.
	 */
	private Tween[] tiles = null;
	private int cursor = 0;
	private int rowX = 0;
	private int homeRowY = 0;
	private int answerRowY = 0;
	/**
	 * Number of placed letters that match the answer
	 */
	private int correctCount = 0;
	/**
	 * Divisor for the width of each noise segment; updateCorrectCount lowers it as more letters
	 * are placed, giving fewer, longer segments.
	 */
	private int noiseSegments = 5;
	private int hintTimer = 0;
	private int hintsUsed = 0;
	private int screenLeft;
	private int screenTop;
	private int screenRight;
	private int screenBottom;
	private int noiseLines;
	private int noiseAmplitude;
	private int cursorX;
	private int cursorY;
	private int underlineX;
	private int underlineY;
	private int sweepX;
	/**
	 * Underline segment drawn brightest once the sweep has finished; it bounces between 0 and the
	 * last letter.
	 */
	private int highlightIndex = 0;
	private int highlightStep = 0;
	private int highlightTimer = 0;
	private int shakeTimer = 0;
	private boolean inputActive = false;
	private boolean lettersInPlace = false;
	private boolean solved = false;
	private int phase = 0;
	private int[] scanlines = null;
	private int lineBrightness;
	private int outerZoom;
	private int innerZoom;
	private int boardY;
	private int decodedTimer;
	private int fadeOut;
	private int revealDelay;
	/**
	 * Points per letter, indexed by scoreTier. Each hint moves one tier down and auto-solve jumps
	 * to the last tier. For a 6-letter word: 12000 with no hints, 6000 after one hint, 0 after
	 * Solve.
	 */
	private static final int[] SCORE_TIERS = {2000, 1000, 100, 0};
	private int scoreTier = 0;
	public Renderer effects = null;

	/**
	 * host and callback are set first, and both sprite sets are loaded before configure and
	 * setupPuzzle, because those read uiSprites, boardSprites and host metrics.
	 */
	public ScrambleScreen(GameEngine engine, String answer, String letters, String message) {
      super.host = engine;
      super.callback = this;
      this.uiSprites = super.host.loadSprites(5120);
      this.boardSprites = super.host.loadSprites(10240);
      this.configure(true, 0);
      this.scanlines = GameUtil.createScanlines(-14540254, -15790321, -16448251);
      this.eraseButton = new GameCanvas2(super.host, "Erase", 0, 0);
      this.hintButton = new GameCanvas2(super.host, "Hint", 0, 0);
      this.solveButton = new GameCanvas2(super.host, "Solve", 0, 0);
      // Inner screen of the board sprite in pixels, relative to the board's top-left. Messages
      // wider than screenRight - screenLeft + 1 (134) scroll.
      this.screenLeft = 23;
      this.screenTop = 21;
      this.screenRight = 156;
      this.screenBottom = 138;
      this.noiseLines = 7;
      this.noiseAmplitude = 5;
      this.setMessage(message, true);
      // The sweep starts just off the left edge; input stays off until it passes screenWidth.
      this.sweepX = -5;
      // Starting at -1 with step 1 makes the first highlight tick land on index 0.
      this.highlightIndex = -1;
      this.highlightStep = 1;
      this.boardY = 2;
      this.fadeOut = 0;
      this.setupPuzzle(answer, letters);
      this.effects = super.host.renderer;
      if(this.effects != null) {
         this.effects.redraw();
      }

      this.state = 0;
   }

   public final void onChange(int value) {
   }

   /**
    * A null text clears the message. A text wider than the inner screen gets four spaces appended
    * and is re-measured, so two back-to-back copies in paint leave a gap. Scrolling starts 5 px in
    * from the left edge, after 500 when delayed.
    */
   private void setMessage(String text, boolean delayed) {
      if(text == null) {
         this.message = null;
         this.messageWidth = 0;
         return;
      }

      this.message = text;
      SpriteCache.getColor(0, super.host);
      this.messageWidth = super.host.stringWidth(text);
      this.messageScroll = 5;
      this.scrollTimer = delayed ? 500 : 0;
      if(this.messageWidth > this.screenRight - this.screenLeft + 1) {
         this.message = new StringBuffer(String.valueOf(this.message)).append("    ").toString();
         this.messageWidth = super.host.stringWidth(this.message);
      }
   }

   /**
    * Restores the sprites and scanlines that detach releases, so the pair can be called
    * repeatedly.
    */
   public final void redraw() {
      super.redraw();
      if(this.uiSprites == null) {
         this.uiSprites = super.host.loadSprites(5120);
      }

      if(this.boardSprites == null) {
         this.boardSprites = super.host.loadSprites(10240);
      }

      if(this.scanlines == null) {
         this.scanlines = GameUtil.createScanlines(-14540254, -15790321, -16448251);
      }
   }

   public final void detach() {
      this.uiSprites = null;
      this.boardSprites = null;
      this.scanlines = null;
      super.detach();
   }

   /**
    * Handles the current state first, then runs the animations shared by every state: marquee
    * scroll, underline sweep or highlight bounce, particle effects, scanlines and the hint timer.
    */
   public final void update(int delta) {
      if(this.state == 0) {
         this.updatePlaying(delta);
      } else if(this.state == 1) {
         this.shakeTimer -= delta;
         if(this.shakeTimer <= 0) {
            if(!this.solved) {
               int length = this.scrambled.length;
               for(int index = 0; index < length; index++) {
                  this.tiles[index].start(this.homeX[index], this.homeY[index], 150);
               }

               this.lettersInPlace = false;
               this.placedCount = 0;
               this.updateCorrectCount();
               this.state = 0;
            } else {
               this.state = 4;
            }
         }
      } else if(this.state == 2) {
         this.phase = 0;
         this.hintText = "";
         this.inputActive = false;
         this.setPanels(null, null);
         this.revealDelay = 0;
         this.scoreTier = SCORE_TIERS.length - 1;
         int length = this.answer.length();
         for(int index = 0; index < length; index++) {
            this.tiles[index].start(this.homeX[index], this.homeY[index], 150);
         }

         this.state = 3;
      } else if(this.state == 3) {
         if(this.revealDelay <= 0) {
            int length = this.answer.length();
            boolean allFinished = true;
            for(int index = 0; index < length; index++) {
               Tween tile = this.tiles[index];
               tile.advance(delta);
               if(!tile.finished) {
                  allFinished = false;
               }
            }

            if(allFinished) {
               if(this.phase == 0) {
                  for(int index = 0; index < length; index++) {
                     this.tiles[index].reset();
                  }

                  // send each letter of the answer to its slot, using the first unused matching tile
                  for(int position = 0; position < length; position++) {
                     char letter = this.answer.charAt(position);
                     for(int index = 0; index < length; index++) {
                        Tween tile = this.tiles[index];
                        if(!tile.started && this.scrambled[index] == letter) {
                           tile.start(this.rowX + position * (this.boardSprites[1].width + 2), this.answerRowY, 150);
                           break;
                        }
                     }
                  }

                  this.revealDelay = 500;
                  this.phase = 1;
               } else if(this.phase == 1) {
                  this.state = 4;
               }
            }
         } else {
            this.revealDelay -= delta;
         }
      } else if(this.state == 4) {
         this.hintText = "";
         short tileHeight = this.boardSprites[1].height;
         int length = this.scrambled.length;
         for(int index = 0; index < length; index++) {
            Tween tile = this.tiles[index];
            tile.start(tile.x, this.underlineY + 1, tileHeight * 40);
         }

         this.phase = 0;
         this.setPanels(null, null);
         this.configure(false, 0);
         this.state = 5;
      } else if(this.state == 5) {
         if(this.phase == 0) {
            boolean allFinished = true;
            int length = this.answer.length();
            for(int index = 0; index < length; index++) {
               Tween tile = this.tiles[index];
               tile.advance(delta);
               if(!tile.finished) {
                  allFinished = false;
               }
            }

            if(allFinished) {
               this.lineBrightness = 255;
               this.outerZoom = 0;
               this.innerZoom = 0;
               this.phase = 1;
            }
         } else if(this.phase == 1) {
            boolean done = true;
            if(this.outerZoom < 100) {
               done = false;
               if(this.outerZoom >= 99) {
                  this.outerZoom = 100;
               } else {
                  this.outerZoom += (100 - this.outerZoom) / 2;
               }
            } else if(this.innerZoom < 100) {
               done = false;
               if(this.innerZoom >= 99) {
                  this.innerZoom = 100;
               } else {
                  this.innerZoom += (100 - this.innerZoom) / 2;
               }
            }

            if(this.lineBrightness > 5) {
               done = false;
               this.lineBrightness -= 16;
               if(this.lineBrightness < 5) {
                  this.lineBrightness = 5;
               }
            }

            if(done) {
               this.setMessage("Message decoded", false);
               this.decodedTimer = 2000;
               this.phase = 2;
            }
         } else if(this.phase == 2) {
            if(super.host.isKeyDown((byte) 8) || super.host.isKeyDown((byte) 21)) {
               this.decodedTimer = 0;
            }

            if(this.decodedTimer > 0) {
               this.decodedTimer -= delta;
            } else {
               this.boardY -= 8;
               if(this.boardY <= -this.boardSprites[0].height) {
                  this.state = 6;
               }
            }
         }
      } else if(this.state == 6) {
         if(this.fadeOut < 100) {
            this.fadeOut += 10;
         } else {
            this.state = 7;
         }
      }

      // The while loop catches up on large deltas at one pixel per 40. Wrapping after a full
      // message width is seamless, because paint draws a second copy messageWidth further right.
      if(this.message != null && this.messageWidth > this.screenRight - this.screenLeft + 1) {
         this.scrollTimer -= delta;
         while(this.scrollTimer <= 0) {
            this.messageScroll--;
            if(this.messageScroll < -this.messageWidth) {
               this.messageScroll = 0;
            }

            this.scrollTimer += 40;
         }
      }

      // The sweep moves 6 px per tick and emits sparkles along the underline. Once it is past the
      // screen, highlightIndex steps every 150; for 4 letters it runs 0, 1, 2, 3, 2, 1, 0, 1 and
      // so on.
      if(this.sweepX < this.screenWidth) {
         this.sweepX += 6;
         if(this.sweepX < this.screenWidth - 12 && this.effects != null) {
            this.effects.setEmitter(new SparkleEmitter(this.sweepX, this.underlineY, 0, 6, 30, 6, 90, 25, 80, 1000));
            this.effects.setAccelY(5);
         }
      } else {
         this.highlightTimer += delta;
         if(this.highlightTimer >= 150) {
            this.highlightTimer -= 150;
            this.highlightIndex += this.highlightStep;
            if(this.highlightStep > 0) {
               if(this.highlightIndex >= this.answer.length() - 1) {
                  this.highlightStep *= -1;
               }
            } else if(this.highlightStep < 0 && this.highlightIndex <= 0) {
               this.highlightStep *= -1;
            }
         }
      }

      if(this.effects != null) {
         this.effects.update(delta);
      }

      GameUtil.updateScanlines(this.scanlines, delta);
      if(this.hintTimer > 0) {
         this.hintTimer -= delta;
      }

      super.update(delta);
   }

   /**
    * The supplied letters are used only when they have the answer's length; otherwise the answer
    * is scrambled here. Tiles start one tile height above their home and slide down, and paint
    * clips them to the home row while they are above it.
    */
   private void setupPuzzle(String answer, String letters) {
      int length = answer.length();
      this.tiles = new Tween[length];
      this.homeX = new int[length];
      this.homeY = new int[length];
      this.answer = answer;
      if(letters != null && letters.length() == length) {
         this.scrambled = letters.toCharArray();
      } else {
         this.scrambled = scramble(answer);
      }

      this.hintText = null;
      this.placedOrder = new int[length];
      this.placedCount = 0;
      this.correctCount = 0;
      this.noiseSegments = 5;
      this.hintsUsed = 0;
      short tileWidth = this.boardSprites[1].width;
      short tileHeight = this.boardSprites[1].height;
      short boardHeight = this.boardSprites[0].height;
      // This centres the row with 2-px gaps. For example, 5 tiles 16 px wide on a 176-px screen
      // span 88 px, so rowX = 44.
      this.rowX = (this.screenWidth - (length * tileWidth + (length - 1) * 2)) / 2;
      this.homeRowY = 2 + boardHeight + 2;
      // The answer row sits below the home row, with room for the cursor sprite drawn under a home
      // tile.
      this.answerRowY = this.homeRowY + tileHeight + this.uiSprites[0].height + 1;
      int x = this.rowX;

      for(int index = 0; index < length; index++) {
         this.homeX[index] = x;
         this.homeY[index] = this.homeRowY;
         this.tiles[index] = new Tween(this.homeX[index], this.homeY[index] - tileHeight);
         this.tiles[index].start(this.homeX[index], this.homeY[index], tileHeight * 40);
         x += tileWidth + 2;
      }

      this.underlineY = this.answerRowY + tileHeight + 2;
      this.underlineX = this.rowX;
      this.scoreTier = 0;
      this.inputActive = false;
      this.lettersInPlace = false;
      this.setPanels(null, null);
   }

   /**
    * Draws source indices without replacement by swapping the pick with the last unused entry.
    * Each position retries up to 25 times to avoid its own index, but the last position has no
    * choice. For "AB", position 0 must take 1, giving "BA"; a single letter is returned unchanged.
    */
   private static char[] scramble(String text) {
      int length = text.length();
      char[] result = new char[length];
      int[] order = new int[length];
      int[] pool = new int[length];

      for(int index = 0; index < length; index++) {
         pool[index] = index;
      }

      int remaining = length;
      for(int position = 0; position < length; position++) {
         // try a few times to avoid leaving a letter at its own position
         int attempts = 25;
         int pick;
         do {
            pick = GameUtil.randomRange(0, remaining - 1);
            attempts--;
         } while(pool[pick] == position && remaining > 1 && attempts > 0);

         order[position] = pool[pick];
         pool[pick] = pool[remaining - 1];
         remaining--;
      }

      for(int position = 0; position < length; position++) {
         result[position] = text.charAt(order[position]);
      }

      return result;
   }

   /**
    * Only a tile resting exactly at home can take the cursor, so tiles that are placed or still
    * moving are skipped. The cursor is drawn centred under the tile.
    */
   private boolean selectTile(int index) {
      if(this.scrambled == null) {
         return false;
      } else if(index < 0) {
         return false;
      } else if(index > this.scrambled.length - 1) {
         return false;
      } else if(this.tiles[index].x == this.homeX[index] && this.tiles[index].y == this.homeY[index]) {
         this.cursor = index;
         this.cursorX = this.homeX[this.cursor] + this.boardSprites[1].width / 2;
         this.cursorY = this.homeY[this.cursor] + this.boardSprites[1].height;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Walks circularly in the given direction until selectTile accepts a tile. If no tile is at
    * home, the walk returns to the start and the cursor is left unchanged.
    */
   private void moveCursor(int direction) {
      if(this.scrambled == null) {
         return;
      }

      if(direction == 0) {
         return;
      }

      int start = this.cursor;
      int index = start;
      int step = direction > 0 ? 1 : -1;
      do {
         index += step;
         if(index < 0) {
            index = this.scrambled.length - 1;
         }

         if(index > this.scrambled.length - 1) {
            index = 0;
         }

         if(this.selectTile(index)) {
            return;
         }
      } while(index != start);
   }

   /**
    * Ignored when every slot is filled or the selected tile is still moving or away from home.
    * placedOrder records tile indices so eraseLast can undo in reverse order.
    */
   private void placeSelected() {
      if(this.placedCount >= this.placedOrder.length) {
         return;
      }

      // A tile still sliding back after an erase cannot be placed until it has settled at home.
      Tween tile = this.tiles[this.cursor];
      if(!tile.finished || tile.y != this.homeY[this.cursor]) {
         return;
      }

      // The slot x follows the same spacing as the home row, so slot n lines up under home column
      // n.
      tile.start(this.rowX + this.placedCount * (this.boardSprites[1].width + 2), this.answerRowY, 150);
      this.placedOrder[this.placedCount] = this.cursor;
      this.placedCount++;
      this.moveCursor(1);
      this.updateCorrectCount();
   }

   /**
    * Undoes only the most recent placement, which keeps slots filled from the left. The tile can
    * be selected again once it is back home.
    */
   private void eraseLast() {
      if(this.placedCount <= 0) {
         return;
      }

      int index = this.placedOrder[this.placedCount - 1];
      this.placedCount--;
      this.tiles[index].start(this.homeX[index], this.homeY[index], 150);
      this.updateCorrectCount();
   }

   /**
    * The first hint shows 2 letters and the second 5, capped at the word length; the second also
    * replaces Hint with Solve. For "PLANET" that gives "PL", then "PLANE". hintTimer keeps the
    * text steady and noise-free for 1000.
    */
   private void giveHint() {
      this.hintsUsed++;
      int length = this.answer.length();
      int shown;
      if(this.hintsUsed >= 3) {
         shown = length;
      } else if(this.hintsUsed >= 2) {
         this.setPanels(this.eraseButton, this.solveButton);
         shown = length > 5 ? 5 : length;
         this.hintTimer = 1000;
      } else {
         shown = length > 2 ? 2 : length;
         this.hintTimer = 1000;
      }

      this.hintText = this.answer.substring(0, shown);
      if(this.scoreTier < SCORE_TIERS.length - 1) {
         this.scoreTier++;
      }
   }

   /**
    * Compares slot i with answer letter i. The noise count is 5 for 0–2 placed letters, 3 for 3–5,
    * and 2 beyond that.
    */
   private void updateCorrectCount() {
      this.correctCount = 0;
      int count = this.placedCount;
      for(int index = 0; index < count; index++) {
         if(this.answer.charAt(index) == this.scrambled[this.placedOrder[index]]) {
            this.correctCount++;
         }
      }

      if(this.placedCount > 5) {
         this.noiseSegments = 2;
         return;
      }

      if(this.placedCount > 2) {
         this.noiseSegments = 3;
         return;
      }

      this.noiseSegments = 5;
   }

   /**
    * Drawing order: scanlines, board, inner screen, tiles with underline, sweep dot, decoded
    * answer, hint, noise, cursor, fade, effects, then soft keys via super. Each temporary clip is
    * restored to the saved clip.
    */
   public final void paint(Graphics graphics) {
      GameUtil.drawScanlines(this.scanlines, graphics);
      SpriteCache.apply(0, super.host, graphics);
      int fontHeight = super.host.getLineHeight();
      short boardWidth = this.boardSprites[0].width;
      int boardX = (this.screenWidth - boardWidth) / 2;
      int boardTop = this.boardY;
      this.boardSprites[0].draw(graphics, boardX, boardTop, 0);
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int left = boardX + this.screenLeft;
      int top = boardTop + this.screenTop;
      int right = boardX + this.screenRight;
      int bottom = boardTop + this.screenBottom;
      // During decode phase 1, two rectangles grow from the screen centre, the inner one starting
      // after the outer one is full.
      if(this.state == 5 && this.phase == 1) {
         int outerWidth = (this.screenRight - this.screenLeft) * this.outerZoom / 100;
         int outerHeight = (this.screenBottom - this.screenTop) * this.outerZoom / 100;
         graphics.setColor(-3355444);
         graphics.fillRect((left + right) / 2 - outerWidth / 2, (top + bottom) / 2 - outerHeight / 2, outerWidth, outerHeight);
         int innerWidth = (this.screenRight - this.screenLeft) * this.innerZoom / 100;
         int innerHeight = (this.screenBottom - this.screenTop) * this.innerZoom / 100;
         graphics.setColor(-16768512);
         graphics.fillRect((left + right) / 2 - innerWidth / 2, (top + bottom) / 2 - innerHeight / 2, innerWidth, innerHeight);
      } else {
         graphics.setColor(-16768512);
         graphics.fillRect(left, top, right - left, bottom - top);
         if(this.message != null) {
            // Anchors are MIDP Graphics flags: 17 is HCENTER|TOP and 20 is LEFT|TOP. A wide
            // message is drawn twice, the second copy starting where the first ends.
            int width = right - left + 1;
            graphics.setClip(left, top, width, bottom - top + 1);
            SpriteCache.apply(0, super.host, graphics);
            if(this.messageWidth <= width) {
               super.host.drawText(graphics, this.message, this.screenWidth / 2, top + 1, 17);
            } else {
               super.host.drawText(graphics, this.message, left + this.messageScroll, top + 1, 20);
               super.host.drawText(graphics, this.message, left + this.messageScroll + this.messageWidth, top + 1, 20);
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // Moves the hint and decoded text region below the message line.
            top += fontHeight + 2;
         }
      }

      SpriteImage tileSprite = this.boardSprites[1];
      short tileWidth = tileSprite.width;
      short tileHeight = tileSprite.height;
      int lineX = this.underlineX;
      int textOffset = (tileHeight - fontHeight) / 2;
      int shakeX = 0;
      int shakeY = 0;
      int count = this.scrambled.length;
      // Once fading starts, tiles and underline are no longer drawn.
      if(this.state == 6 || this.state == 7) {
         count = 0;
      }

      for(int index = 0; index < count; index++) {
         Tween tile = this.tiles[index];
         // A tile still above home is clipped to its home row band, so it seems to rise out of the
         // row. In state 5 tiles are clipped above the underline.
         if(tile.y < this.homeY[index]) {
            graphics.setClip(0, this.homeY[index], this.screenWidth, tileHeight);
         } else if(this.state == 5) {
            graphics.setClip(0, 0, this.screenWidth, this.underlineY);
         }

         // Offsets are re-rolled per tile, so each tile jitters on its own during the check.
         if(this.shakeTimer > 0) {
            shakeX = GameUtil.randomRange(-2, 2);
            shakeY = GameUtil.randomRange(-2, 2);
         }

         tileSprite.draw(graphics, tile.x + shakeX, tile.y + shakeY, 0);
         SpriteCache.apply(0, super.host, graphics);
         super.host.drawText(graphics, this.scrambled[index], tile.x + (tileWidth - super.host.charWidth(this.scrambled[index])) / 2 + shakeX, tile.y + textOffset + shakeY, 20);
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         // Only segments left of the sweep are drawn, and the segment under the sweep is cut at
         // sweepX. After the sweep, colour shows the decode fade, all letters placed, or the
         // bouncing highlight and its neighbours.
         if(lineX < this.sweepX) {
            int lineEnd = lineX + tileWidth - 1;
            if(lineEnd > this.sweepX) {
               lineEnd = this.sweepX;
            }

            if(this.sweepX >= this.screenWidth) {
               if(this.state == 5 && this.phase >= 1) {
                  // Packs lineBrightness into an opaque grey; for example 5 gives 0xFF050505.
                  graphics.setColor(0xff000000 | (this.lineBrightness & 0xff) << 16 | (this.lineBrightness & 0xff) << 8 | this.lineBrightness & 0xff);
               } else if(this.lettersInPlace) {
                  graphics.setColor(-789760);
               } else if(index == this.highlightIndex) {
                  graphics.setColor(-789760);
               } else if(Math.abs(index - this.highlightIndex) <= 1) {
                  graphics.setColor(-5592576);
               } else {
                  graphics.setColor(-11184896);
               }
            } else {
               graphics.setColor(-11184896);
            }

            graphics.drawLine(lineX, this.underlineY, lineEnd, this.underlineY);
            lineX += tileWidth + 2;
         }
      }

      if(this.sweepX < this.screenWidth) {
         graphics.setColor(-1);
         graphics.fillRect(this.sweepX - 1, this.underlineY - 1, 3, 3);
      }

      // Noise is hidden during decoding and while a fresh hint is shown. Otherwise the hint is
      // drawn only on frames where randomRange(0, 2) returns 0, so it flickers.
      boolean showNoise = true;
      if(this.state == 5) {
         showNoise = false;
         if(this.phase >= 2) {
            SpriteCache.apply(0, super.host, graphics);
            super.host.drawText(graphics, this.answer, left + (right - left - super.host.stringWidth(this.answer)) / 2, top + (bottom - top - fontHeight) / 2, 20);
         }
      }

      if(this.hintTimer > 0) {
         showNoise = false;
      }

      if(this.hintText != null && (!showNoise || GameUtil.randomRange(0, 2) == 0)) {
         SpriteCache.apply(0, super.host, graphics);
         super.host.drawText(graphics, this.hintText, left + (right - left - super.host.stringWidth(this.hintText)) / 2, top + (bottom - top - fontHeight) / 2, 20);
      }

      // Each of noiseLines rows is a jagged polyline with segments about (right - left) /
      // noiseSegments wide plus up to 5 px either way. The final segment stays within 1 px of the
      // row so rows end level.
      if(showNoise) {
         // static noise across the screen, fewer segments as more letters are placed
         int lineY = top + 8 + GameUtil.randomRange(1, 3);
         graphics.setColor(-2236963);
         graphics.setClip(left, top, right - left, bottom - top);

         for(int line = 0; line < this.noiseLines; line++) {
            int startX = left;
            int startY = lineY;
            while(startX < right) {
               int endX = startX + (right - left) / this.noiseSegments + GameUtil.randomRange(-5, 5);
               int baseY = lineY;
               int endY;
               if(endX >= right) {
                  endY = baseY + GameUtil.randomRange(-1, 1);
               } else {
                  endY = baseY + GameUtil.randomRange(-this.noiseAmplitude, this.noiseAmplitude + 1);
               }

               graphics.drawLine(startX, startY, endX, endY);
               startX = endX;
               startY = endY;
            }

            lineY += (bottom - top) / this.noiseLines + GameUtil.randomRange(-1, 1);
         }

         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }

      if(this.inputActive) {
         this.uiSprites[0].draw(graphics, this.cursorX, this.cursorY, 0);
      }

      // Four black bars close in from the edges; at 100 each covers half the screen.
      if(this.fadeOut > 0) {
         int fadeWidth = this.screenWidth * this.fadeOut / 100;
         int fadeHeight = this.screenHeight * this.fadeOut / 100;
         graphics.setColor(-16777216);
         graphics.fillRect(0, 0, this.screenWidth, fadeHeight / 2);
         graphics.fillRect(0, 0, fadeWidth / 2, this.screenHeight);
         graphics.fillRect(this.screenWidth - fadeWidth / 2, 0, fadeWidth / 2, this.screenHeight);
         graphics.fillRect(0, this.screenHeight - fadeHeight / 2, this.screenWidth, fadeHeight / 2);
      }

      if(this.effects != null) {
         this.effects.paint(graphics);
      }

      super.paint(graphics);
   }

   /**
    * Advances every tile, then keeps input off until all tiles have settled and the sweep has
    * finished. Soft keys then show Erase with Hint, or with Solve after two hints.
    */
   private void updatePlaying(int delta) {
      int length = this.scrambled.length;
      boolean allFinished = true;
      boolean allInRow = true;

      for(int index = 0; index < length; index++) {
         Tween tile = this.tiles[index];
         tile.advance(delta);
         if(!tile.finished) {
            allFinished = false;
            allInRow = false;
         } else if(tile.y != this.answerRowY) {
            allInRow = false;
         }
      }

      if(!this.inputActive) {
         if(allFinished && this.sweepX >= this.screenWidth) {
            this.selectTile(length / 2);
            this.inputActive = true;
            if(this.hintsUsed >= 2) {
               this.setPanels(this.eraseButton, this.solveButton);
               return;
            }

            this.setPanels(this.eraseButton, this.hintButton);
         }

         return;
      }

      // Flag 2 is cleared once handled, so each input is read in a single tick. Keys 2/20 move
      // left and take precedence over 5/22 (right); 8/21 place the selected tile.
      if(super.host.hasFlags((byte) 2)) {
         super.host.clearFlags((byte) 2);
         if(!super.host.isKeyDown((byte) 2) && !super.host.isKeyDown((byte) 20)) {
            if(super.host.isKeyDown((byte) 5) || super.host.isKeyDown((byte) 22)) {
               this.moveCursor(1);
            }
         } else {
            this.moveCursor(-1);
         }

         if(super.host.isKeyDown((byte) 8) || super.host.isKeyDown((byte) 21)) {
            this.placeSelected();
         }
      }

      // Checks only when every slot is filled and every tile has arrived in the answer row. The
      // word is rebuilt in placement order and compared exactly with the answer.
      if(allInRow && this.placedCount >= this.placedOrder.length) {
         String word = "";

         for(int index = 0; index < this.placedOrder.length; index++) {
            word = new StringBuffer(String.valueOf(word)).append(this.scrambled[this.placedOrder[index]]).toString();
         }

         this.inputActive = false;
         this.state = 1;
         this.shakeTimer = 1000;
         this.solved = word.equals(this.answer);
      }

      this.lettersInPlace = allInRow;
   }

   /**
    * Only events whose source is the inherited token are handled; they map to Erase, Hint or
    * Solve.
    */
   public final void onEvent(Object source, int value, Object target) {
      if(source == token) {
         if(target == this.eraseButton) {
            this.eraseLast();
            return;
         }

         if(target == this.hintButton) {
            this.giveHint();
            return;
         }

         if(target == this.solveButton) {
            this.state = 2;
         }
      }
   }

   /**
    * Draws the soft-key bar sprite along the bottom, then the label of each panel present: slot 1
    * with leftHeld, slot 0 with rightHeld.
    */
   public final void paintBody(Graphics graphics) {
      this.uiSprites[1].draw(graphics, 0, this.screenHeight - this.lineHeight, 0);
      GameCanvas2 leftPanel = this.getPanel((short) 1);
      GameCanvas2 rightPanel = this.getPanel((short) 0);
      if(leftPanel != null) {
         this.paintButton(graphics, leftPanel.label, (short) 1, this.leftHeld);
      }

      if(rightPanel != null) {
         this.paintButton(graphics, rightPanel.label, (short) 0, this.rightHeld);
      }
   }

   /**
    * lineHeight comes from the bar sprite, so uiSprites must be loaded before this is called.
    */
   public final void configure(boolean visible, int fontIndex) {
      this.active = visible;
      this.theme = fontIndex;
      SpriteCache.getColor(fontIndex, super.host);
      this.lineHeight = this.uiSprites[1].height;
      this.baseY = this.screenHeight + 1;
   }

   public final boolean isFinished() {
      return this.state == 7;
   }

   /**
    * For example, a 5-letter word at tier 1 scores 1000 × 5 = 5000.
    */
   public final int getCurrentScore() {
      return SCORE_TIERS[this.scoreTier] * this.scrambled.length;
   }

   public final int getMaxScore() {
      return SCORE_TIERS[0] * this.scrambled.length;
   }
}
