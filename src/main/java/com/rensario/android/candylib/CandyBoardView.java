package com.rensario.android.candylib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Locale;

// ボード表示部分の制御をするコード
public final class CandyBoardView extends SurfaceView
	implements SurfaceHolder.Callback, Runnable
{
    // ＵＩ表示まわり
    private float displayScale = 1.0f;
    /**
     * density is the display density read in the constructor; it is the starting displayScale and
     * the first value scale takes in surfaceChanged before the fit calculation replaces it.
     */
    private float density = 1.0f;
    /**
     * scale and the fit fields hold the layout for the default orientation, and the alt fields
     * below hold the one for the rotated canvas. surfaceChanged computes both sets together so
     * that updateGame can switch layouts on JapanLib.orientationChanged by copying fields, without
     * knowing the surface size. fitOffsetX and fitOffsetY centre the scaled board; when the board
     * is wider than the view, fitCameraMinX is 0 and fitCameraMaxX is negative, so the two limits
     * line up the left and the right board edge with the view.
     */
    private float scale;
    private int fitOffsetX;
    private int fitOffsetY;
    private int fitCameraX;
    private int fitCameraMinX;
    private int fitCameraMaxX;
    /**
     * altScale is clamped to 0.4 through 3.0, which scale is not, and the alt offsets and camera
     * limits follow the same rules as their fit counterparts but use the swapped width and height.
     */
    private float altScale;
    private int altOffsetX;
    private int altOffsetY;
    private int altCameraX;
    private int altCameraMinX;
    private int altCameraMaxX;
    
    // メッセージ関連
    private int messageTimer;
    /**
     * messageTimer counts the redraws left for the message box; showMessage sets it to 20 and each
     * updateGame redraw lowers it by one. Both lines start as a single space rather than null
     * because the redraw reads their length as soon as the timer is positive.
     */
    private String messageLine1;
    private String messageLine2;
    
    // ステージ開始時のメッセージ
    private int[] messageIds = new int[]{
        R.string.stage_intro_01,
        R.string.stage_intro_02,
        R.string.stage_intro_03,
        R.string.stage_intro_04,
        R.string.stage_intro_05,
        R.string.stage_intro_06,
        R.string.stage_intro_07,
        R.string.stage_intro_08,
        R.string.stage_intro_09,
        R.string.stage_intro_10,
        R.string.stage_intro_11,
        R.string.stage_intro_12,
        R.string.stage_intro_13,
        R.string.stage_intro_14,
        R.string.stage_intro_15,
        R.string.stage_intro_16,
        R.string.stage_intro_17,
        R.string.stage_intro_18,
        R.string.stage_intro_19,
        R.string.stage_intro_20,
        R.string.stage_intro_21,
        R.string.stage_intro_22,
        R.string.stage_intro_23,
        R.string.stage_intro_24,
        R.string.stage_intro_25,
        R.string.stage_intro_26,
        R.string.stage_intro_27,
        R.string.stage_intro_28,
        R.string.stage_intro_29,
        R.string.stage_intro_30,
        R.string.stage_intro_31,
        R.string.stage_intro_32,
        R.string.stage_intro_33,
        R.string.stage_intro_34,
        R.string.stage_intro_35,
        R.string.stage_intro_36,
        R.string.stage_intro_37
    };
    
    // メッセージサブテキスト
    private int[] subMessageIds = new int[]{
        R.string.stage_goal_01,
        R.string.stage_goal_02,
        R.string.stage_goal_03,
        R.string.stage_goal_04,
        R.string.stage_goal_05,
        R.string.stage_goal_06,
        R.string.stage_goal_07,
        R.string.stage_goal_08,
        R.string.stage_goal_09,
        R.string.stage_goal_10,
        R.string.stage_goal_11,
        R.string.stage_goal_12,
        R.string.stage_goal_13,
        R.string.stage_goal_14,
        R.string.stage_goal_15,
        R.string.stage_goal_16,
        R.string.stage_goal_17,
        R.string.stage_goal_18,
        R.string.stage_goal_19,
        R.string.stage_goal_20,
        R.string.stage_goal_21,
        R.string.stage_goal_22,
        R.string.stage_goal_23,
        R.string.stage_goal_24,
        R.string.stage_goal_25,
        R.string.stage_goal_26,
        R.string.stage_goal_27,
        R.string.stage_goal_28,
        R.string.stage_goal_29,
        R.string.stage_goal_30,
        R.string.stage_goal_31,
        R.string.stage_goal_32,
        R.string.stage_goal_33,
        R.string.stage_goal_34,
        R.string.stage_goal_35,
        R.string.stage_goal_36,
        R.string.stage_goal_37
    };
    
    // 難易度テキスト
    private int[] titleIds = new int[]{
        R.string.difficulty_1,
        R.string.difficulty_1,
        R.string.difficulty_2,
        R.string.difficulty_3,
        R.string.difficulty_4,
        R.string.difficulty_5
    };
    
    // 状態管理
    private int gameState;
    /**
     * gameState picks the branch of updateGame's switch: 0 waits for input, 1 to 3 open the cell
     * to the left, right or below, 4 lets the player fall, 5 and 6 step sideways into a cell of
     * type 0x10, 7 waits for a tap after game over or stage clear, 8 runs the slot-43 action, 9
     * refills the slots, 10 restarts from stage 0, and 11 has no case, so its ticks only flip the
     * blink and redraw. stateTimer counts ticks inside a state; in state 0 a value of 1 means the
     * stage message is still to be shown.
     */
    private int stateTimer;
    /**
     * animFrame rises by one on each tick and wraps from 71 back to 0.
     */
    private int animFrame;
    /**
     * loadState is 0 until the game thread's first pass has loaded the bitmaps and run resetLevel.
     * The field lives on the view, so a thread started for a recreated surface skips loading and
     * goes straight to input and updates.
     */
    private int loadState = 0;
    /**
     * running is 1 while the game thread is inside the load pass or updateGame; surfaceDestroyed
     * spins on it before joining the thread, and volatile lets that loop on the UI thread see each
     * write the game thread makes.
     */
    private volatile int running = 0;
    /**
     * nextFrameTime is the wall-clock time in milliseconds after which updateGame runs its next
     * tick. Each tick first sets it 250 ms ahead, animating states shorten that to 83 ms, and
     * setting it to the current time, as the tap handlers do, makes the following pass tick at
     * once.
     */
    private long nextFrameTime;
    /**
     * needsRedraw is 1 once backCanvas has changed since the last post; updateGame posts the frame
     * and clears it, including on passes that run no tick.
     */
    private int needsRedraw;
    
    // 画像とスコア
    private Bitmap backgroundImage;
    /**
     * spriteSheet is the atlas read by drawSprite, drawScore and drawSteps; resetLevel decodes it,
     * so none of those may run before resetLevel.
     */
    private Bitmap spriteSheet;
    /**
     * backCanvas draws into levelBitmap. Board cells, HUD digits, texts and the message box are
     * all painted here and reach the screen only when updateGame or resetLevel posts levelBitmap.
     */
    private Canvas backCanvas;
    private int score;
    /**
     * spriteFrames holds the nine effect bitmaps decoded in run; drawEffects reads entries 4 and 5
     * of them.
     */
    private Bitmap[] spriteFrames = new Bitmap[9];
    /**
     * difficulty is copied from JapanLib.difficultyLevel by resetLevel and on a reset request, and
     * buildLevel multiplies most object counts by it.
     */
    private int difficulty;
    
    // エフェクトアニメーション
    private int[] effectTimers = new int[9];
    /**
     * effectTimers, effectX and effectY share an index; a positive timer makes drawEffects draw
     * that frame at the stored screen point and lower the timer once per redraw.
     */
    private int[] effectX = new int[9];
    private int[] effectY = new int[9];
    /**
     * delayedTask holds the StartTask that run posts on uiHandler five seconds after loading
     * finishes.
     */
    private Runnable delayedTask;
    /**
     * uiHandler is created on the thread that constructs the view, so a task posted to it runs
     * there rather than on the game thread.
     */
    private Handler uiHandler = new Handler();
    
    // タッチ管理
    private int dragActive = 0;
    /**
     * dragActive marks a press in progress and dragMoved that a move followed it; handleDrag sets
     * both and an up action clears both.
     */
    private int dragMoved = 0;
    private int lastDragX;
    private int lastDragY;
    
    /**
     * gameThread is started by surfaceCreated and set to null by surfaceDestroyed after the join;
     * run tests it on every loop, so null ends the loop.
     */
    private Thread gameThread;
    
    /**
     * viewWidth and viewHeight are the size the current layout was computed for; they start at 200
     * from the constructor and take the surface size or its swap when surfaceChanged or an
     * orientation change applies. In the rotated layout viewHeight is also the pivot and the x
     * shift of the 90 degree turn.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * cameraX and cameraY are the screen position of the board's top-left corner. targetCameraX is
     * the resting x, and targetCameraMinX and targetCameraMaxX are the two pan limits, all copied
     * from the fit or alt set.
     */
    private int cameraX = 0;
    private int cameraY = 0;
    private int targetCameraX = 0;
    private int targetCameraMinX = 0;
    private int targetCameraMaxX = 0;
    /**
     * panTimer is set to 2 by scroll modes 1 and 3 and to 40 by a side-zone tap, and reset to 0 by
     * a middle-zone tap or by surfaceChanged.
     */
    private int panTimer = 0;
    /**
     * sideZoneWidth and boardRightLimit split board x into the zones hitTestButtons returns;
     * surfaceChanged sets them to 173 and 519 - 173 = 346, so x up to 172 is zone 1, 173 to 346 is
     * zone 2 and 347 on is zone 3.
     */
    private int sideZoneWidth = 0;
    private int boardRightLimit = 0;
    
    /**
     * blinkPhase flips between 0 and 1 at the end of each tick outside state 7 and is passed to
     * drawBoard, so cells of type 0x30 and the player sprite alternate between two frames. States
     * 1 to 3 also set it to time their sound effects.
     */
    private int blinkPhase;
    
    /**
     * lastAction, touchX and touchY are the raw action and screen point of the latest MotionEvent,
     * written on the UI thread by onTouchEvent and read on every game-loop pass by handleDrag;
     * -999 matches none of handleDrag's cases.
     */
    private int lastAction = -999;
    private int touchX = 0;
    private int touchY = 0;

    /**
     * surfaceWidth and surfaceHeight are the size given to surfaceChanged, and rotatedWidth and
     * rotatedHeight are the same pair swapped, used as the view size while the canvas is turned 90
     * degrees.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    private int rotatedWidth = 0;
    private int rotatedHeight = 0;
    
    /**
     * levelBitmap is the 519 x 424 RGB_565 offscreen board, created on the first load pass and
     * kept for the life of the view.
     */
    private Bitmap levelBitmap = null;
    
    /**
     * playerColumn indexes tileGrid columns directly, while the player's row in the window is 5 +
     * rowOffset, not playerRow.
     */
    private int playerColumn;
    /**
     * playerRow is the player's depth in board rows; it starts at 5, rises by one each time a fall
     * scrolls the window, is shown as playerRow * 6 in the step column, and clears the stage once
     * it reaches boardHeight.
     */
    private int playerRow;
    /**
     * tileGrid is a window of 10 rows by 1024 columns with row 9 the deepest, and each cell packs
     * four hex digits: 0x000F the shape from classifyTile, 0x00F0 the type (0x10 for cells the
     * player passes and falls through, 0x20 for cells actions open, 0x30 for cells that spread),
     * 0x0F00 an overlay and 0xF000 the player pose. Most writes keep the other digits with a mask
     * and add the new one, so (0xFFF & cell) + 0x5000 replaces only the pose.
     */
    private int[][] tileGrid;
    /**
     * rowOffset is 0 or -1; -1 places the player one row up, in window row 4, after the upper
     * board area is tapped on a cell with the 0x100 overlay, and a fall or a down move brings it
     * back to 0.
     */
    private int rowOffset;
    /**
     * slotSprites holds the sprite index shown in each of the eight side-panel slots. 40 to 44 are
     * the actions tryAction knows, adding 8 marks a used slot (48 to 52), and 45 marks a slot for
     * state 9 to refill.
     */
    private int[] slotSprites;
    private SurfaceHolder surfaceHolder;
    
    /**
     * Handles a tap in board coordinates (519 x 424). In state 0 the eight side-panel slots run
     * tryAction, and four board areas turn, walk or step the player; each of these returns 0. In
     * state 7 any tap rebuilds the level for JapanLib.stage and returns 0. Every other tap falls
     * through to a zone result, and only in the default orientation. It is 1 left of
     * sideZoneWidth, 3 right of boardRightLimit and 2 in between; the rotated layout gives 0.
     * updateGame uses this result to pan in scroll mode 2.
     */
    private int hitTestButtons(int x, int y)
    {
        int zone = 0;
        if (this.gameState == 0)
        {
            // The eight slot boxes are 45 pixels square on a 46-pixel pitch from (429, 15),
            // matching where drawSprite puts column 9, row k. A tap at (450, 100) satisfies 61 <
            // 100 <= 106 and calls tryAction(1); the slot tap itself changes nothing else, since
            // tryAction's own checks decide whether anything happens.
            if (isInside(x, y, new Rect(429, 15, 474, 60)) == 1)
            {
                tryAction(0);
                return zone;
            }
            else if (this.isInside(x, y, new Rect(429, 61, 474, 106)) == 1)
            {
                tryAction(1);
                return zone;
            }
            else if (this.isInside(x, y, new Rect(429, 107, 474, 152)) == 1)
            {
                tryAction(2);
                return zone;
            }
            else if (this.isInside(x, y, new Rect(429, 153, 474, 198)) == 1)
            {
                tryAction(3);
                return zone;
            }
            else if (this.isInside(x, y, new Rect(429, 199, 474, 244)) == 1)
            {
                tryAction(4);
                return zone;
            }
            else if (this.isInside(x, y, new Rect(429, 245, 474, 290)) == 1)
            {
                tryAction(5);
                return zone;
            }
            else if (this.isInside(x, y, new Rect(429, 291, 474, 336)) == 1)
            {
                tryAction(6);
                return zone;
            }
            else if (this.isInside(x, y, new Rect(429, 337, 474, 382)) == 1)
            {
                tryAction(7);
                return zone;
            }
            else if (this.isInside(x, y, new Rect(4, 131, 210, 239)) == 1)
            {
                // The left board area turns the player without opening anything: it rewrites only
                // the pose digit to the left-facing 0x5000 and, when the neighbour already has
                // type 0x10, enters state 5 to step into it.
                this.tileGrid[rowOffset + 5][this.playerColumn] = (0xFFF & this.tileGrid[rowOffset + 5][this.playerColumn]) + 20480;
                this.facing = -1;
                if ((this.playerColumn + this.facing >= 0) && ((this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)] & 0xF0) == 16))
                {
                    this.gameState = 5;
                    this.stateTimer = 0;
                }
                // Pulling nextFrameTime back to now makes the following pass tick at once unless
                // the switch later in this same tick sets a new time, as state 5 does when entered
                // here.
                this.nextFrameTime = System.currentTimeMillis();
                return zone;
            }
            else if (this.isInside(x, y, new Rect(211, 131, 417, 239)) == 1)
            {
                // 32768 + 4096 is 0x9000, the right-facing pose; the 0xFFF mask keeps type, shape
                // and overlay, and state 6 steps right when the neighbour has type 0x10.
                this.tileGrid[rowOffset + 5][this.playerColumn] = (0xFFF & this.tileGrid[rowOffset + 5][this.playerColumn]) + 32768 + 4096;
                this.facing = 1;
                if ((this.playerColumn + this.facing <= this.boardWidth) && ((this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)] & 0xF0) == 16))
                {
                    this.gameState = 6;
                    this.stateTimer = 0;
                }
                this.nextFrameTime = System.currentTimeMillis();
                return zone;
            }
            else if (this.isInside(x, y, new Rect(4, 240, 417, 417)) == 1)
            {
                // The lower area faces the player down. When the cell below carries the 0x100
                // overlay, the pose in the current row is cleared and rowOffset returns to 0
                // before the new pose is written, so a player lifted to row 4 comes back to row 5;
                // with rowOffset already 0 the cleared cell is the same one rewritten next.
                if ((this.tileGrid[(rowOffset + 6)][this.playerColumn] & 0xF00) == 256)
                {
                    this.tileGrid[(rowOffset + 5)][this.playerColumn] &= 0xFFF;
                    rowOffset = 0;
                }
                this.tileGrid[(rowOffset + 5)][this.playerColumn] = (0xFFF & this.tileGrid[(rowOffset + 5)][this.playerColumn]) + 4096;
                this.facing = 0;
                this.nextFrameTime = System.currentTimeMillis();
                return zone;
            }
            else if (this.isInside(x, y, new Rect(4, 4, 417, 130)) == 1)
            {
                // The upper area acts only when the player's own cell carries the 0x100 overlay,
                // and moves the pose one window row up by setting rowOffset to -1. In this class
                // that overlay is set only by slot 44's branch of tryAction, which requires the
                // cell above to have type 0x10.
                if ((this.tileGrid[(rowOffset + 5)][this.playerColumn] & 0xF00) == 256)
                {
                    this.facing = 0;
                    this.tileGrid[(rowOffset + 5)][this.playerColumn] &= 0xFFF;
                    rowOffset = -1;
                    this.tileGrid[(rowOffset + 5)][this.playerColumn] = (0xFFF & this.tileGrid[(rowOffset + 5)][this.playerColumn]) + 4096;
                    this.nextFrameTime = System.currentTimeMillis();
                }
                return zone;
            }
        }
        else
            if (this.gameState == 7)
            {
                // In state 7 any tap sets up the stage now in JapanLib.stage: after a stage clear
                // that is the next stage, after a game over the same one. setupLevel copies score
                // back from JapanLib.savedScore, so points earned since the last clear are
                // dropped, and the digits and all eight slots are redrawn here because setupLevel
                // draws nothing.
                setupLevel();
                drawScore(this.score, 491, 211);
                drawSteps(this.playerRow * 6, 491, 101);
                drawBoard(this.playerColumn, this.blinkPhase);
                for (int k = 0; k < 8; k++)
                    drawSprite(this.slotSprites[k], 9, k);
            
                return 0;
            }
        // The zone is reached only when no branch above returned, for example any tap in states 1
        // to 6, or in state 0 a tap at x 480, right of the slot column, which gives zone 3.
        if (JapanLib.currentOrientation == JapanLib.defaultOrientation)
            if (this.sideZoneWidth > x)
                zone = 1;
            else if (this.boardRightLimit < x)
                zone = 3;
            else
                zone = 2;
        return zone;
    }
    
    /**
     * isInside counts a point on the right or bottom edge but not on the left or top edge, and
     * returns 1 or 0 to suit its callers' == 1 tests.
     */
    private static int isInside(int x, int y, Rect rect) { return (y > rect.top) && (y <= rect.bottom) && (x > rect.left) && (x <= rect.right) ? 1 : 0; }
    
    /**
     * resetLevel runs once on the game thread's load pass: it repairs the persistent JapanLib
     * values, decodes the two board bitmaps, draws the first board into backCanvas, posts it and
     * unpauses the game. backCanvas and levelBitmap must already exist, which run ensures by
     * creating them before the call.
     */
    private void resetLevel()
    {
        needsRedraw = 0;
        blinkPhase = 0;
        facing = 0;
        rowOffset = 0;
        for (int i = 0; i < 8; i++)
            this.slotSprites[i] = 45;
        
        difficulty = JapanLib.difficultyLevel;
        
        // A difficulty outside 1 to 5 falls back to 1 in both the field and JapanLib, which also
        // keeps titleIds[JapanLib.difficultyLevel] inside its six entries during later redraws.
        if ((difficulty <= 0) || (difficulty > 5))
        {
            difficulty = 1;
            JapanLib.difficultyLevel = 1;
        }
        
        JapanLib.pendingEvent = 0;
        
        // stateTimer 1 together with gameState 0 makes the first tick show the stage message.
        stateTimer = 1;
        gameState = 0;
        animFrame = 0;
        // The progress increments add up to 87: run adds 20 and then nine steps of 3 before
        // calling resetLevel, and resetLevel adds 10, five steps of 4 and a final 10.
        JapanLib.progressBar.incrementProgressBy(10);
        
        // Each persistent value has a partner field that must equal JapanLib.checksum of it; a
        // mismatch resets the value to its default together with a fresh check. A bad savedScore
        // check also resets reservePoints to 500000, and a bad tally check resets reservePoints,
        // savedScore and tally.
        if (JapanLib.savedScoreCheck != JapanLib.checksum(JapanLib.savedScore))
        {
            JapanLib.savedScore = 0;
            JapanLib.savedScoreCheck = JapanLib.checksum(0);
            JapanLib.reservePoints = 500000;
            JapanLib.reservePointsCheck = JapanLib.checksum(500000);
        }
        // reservePoints is held between 500000 and 999999999, and each bound writes its check
        // value along with it.
        if (JapanLib.reservePoints < 500000)
        {
            JapanLib.reservePoints = 500000;
            JapanLib.reservePointsCheck = JapanLib.checksum(500000);
        }
        
        if (JapanLib.stageCheck != JapanLib.checksum(JapanLib.stage))
        {
            JapanLib.stage = 0;
            JapanLib.stageCheck = JapanLib.checksum(0);
        }
        
        if (JapanLib.reservePointsCheck != JapanLib.checksum(JapanLib.reservePoints))
        {
            JapanLib.reservePoints = 500000;
            JapanLib.reservePointsCheck = JapanLib.checksum(500000);
        }
        
        if (JapanLib.tallyCheck != JapanLib.checksum(JapanLib.tally))
        {
            JapanLib.reservePoints = 500000;
            JapanLib.reservePointsCheck = JapanLib.checksum(500000);
            JapanLib.savedScore = 0;
            JapanLib.savedScoreCheck = JapanLib.checksum(0);
            JapanLib.tally = 0;
            JapanLib.tallyCheck = JapanLib.checksum(0);
        }
        
        // tally is capped at 9999 here without refreshing tallyCheck; surfaceDestroyed recomputes
        // that check from the capped value.
        if (JapanLib.tally > 9999)
            JapanLib.tally = 9999;
        
        if (JapanLib.reservePoints > 999999999)
        {
            JapanLib.reservePoints = 999999999;
            JapanLib.reservePointsCheck = JapanLib.checksum(999999999);
        }
        
        // score starts from the last saved value, which setupLevel copies again below.
        this.score = JapanLib.savedScore;
        
        // inScaled false keeps decoded bitmaps at their stored pixel size instead of scaling them
        // for the screen density, so the fixed source rectangles in drawSprite, drawScore and
        // drawSteps land on the intended cells of the sheet.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        
        Resources resources = getResources();
        backgroundImage = BitmapFactory.decodeResource(resources, R.drawable.board_background, options);
        JapanLib.progressBar.incrementProgressBy(4);
        JapanLib.progressBar.incrementProgressBy(4);
        spriteSheet = BitmapFactory.decodeResource(resources, R.drawable.sprite_sheet, options);
        
        JapanLib.progressBar.incrementProgressBy(4);
        JapanLib.progressBar.incrementProgressBy(4);
        JapanLib.progressBar.incrementProgressBy(4);
        
        // The background is copied 1:1 onto the whole 519 x 424 board before setupLevel and the
        // draw calls paint cells and digits over it.
        Rect boardRect = new Rect(0, 0, 519, 424);
        backCanvas.drawBitmap(backgroundImage, boardRect, boardRect, null);
        
        // setupLevel sets board size, player position and slots without drawing, so the score
        // column at (491, 211), the step column at (491, 101), the 9 x 9 view and the slot column
        // are drawn right after it.
        setupLevel();
        drawScore(this.score, 491, 211);
        drawSteps(this.playerRow * 6, 491, 101);
        drawBoard(this.playerColumn, this.blinkPhase);
        
        for (int j = 0; j < 8; j++)
            drawSprite(this.slotSprites[j], 9, j);
        
        Canvas canvas;
        // run creates levelBitmap before calling resetLevel, so this branch posts one frame before
        // the first updateGame tick, using the same rotation and scaling rules as the redraw in
        // updateGame.
        if (levelBitmap != null)
        {
            canvas = surfaceHolder.lockCanvas();
            canvas.drawColor(Color.rgb(153, 102, 0));
        
            // rotate(90, 0, viewHeight) turns the canvas clockwise about the bottom-left corner of
            // the view, which is why the board is drawn at x cameraX - viewHeight in that layout;
            // handleDrag holds the inverse mapping.
            if (JapanLib.currentOrientation != JapanLib.defaultOrientation)
                canvas.rotate(90.0F, 0.0F, viewHeight);
            if (displayScale != 1.0F)
            {
                // Scale is truncated to hundredths before sizing: displayScale 1.4375 becomes 143,
                // giving 519 * 143 / 100 = 742 by 424 * 143 / 100 = 606 pixels, placed with its
                // top-left at the camera position.
                int scaledHeight = (int)(100.0F * displayScale) * 424 / 100;
                int scaledWidth = (int)(100.0F * displayScale) * 519 / 100;
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(this.levelBitmap, scaledWidth, scaledHeight, true);
                if (JapanLib.currentOrientation == JapanLib.defaultOrientation)
                    canvas.drawBitmap(scaledBitmap, cameraX, cameraY, null);
                else
                    canvas.drawBitmap(scaledBitmap, cameraX - viewHeight, cameraY, null);
            }
            else
            {
                boardRect = new Rect(0, 0, 519, 424);
                Rect screenRect;
                if (JapanLib.currentOrientation == JapanLib.defaultOrientation)
                    screenRect = new Rect(cameraX, cameraY, cameraX + 519, cameraY + 424);
                else
                    screenRect = new Rect(cameraX - viewHeight, cameraY, cameraX - viewHeight + 519, cameraY + 424);
                
                canvas.drawBitmap(levelBitmap, boardRect, screenRect, null);
            }
            
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
        
        // The first tick waits 83 ms after this post, and clearing JapanLib.paused lets run start
        // calling updateGame.
        nextFrameTime = System.currentTimeMillis() + 83L;
        JapanLib.paused = false;
        JapanLib.progressBar.incrementProgressBy(10);
    }
    
    /**
     * facing is also added to playerColumn to reach the side neighbour, so -1 and 1 double as
     * column steps, while 0 makes state 8 and the down checks use the cell below.
     */
    private int facing; // 0: down, -1: left, 1: right
    
    /**
     * Sound ids below 5 pass through when JapanLib.soundEnabled is 1 and larger ids are dropped.
     * The game uses 4 for the opening steps, 3 and 2 for collected overlays, 1 when the player's
     * cell turns 0x30 and 0 for the slot-43 action.
     */
    private static void playSound(int id)
    {
        if ((JapanLib.soundEnabled == 1) && (id < 5))
            JapanLib.playSound(id);
    }
    
    /**
     * handleDrag converts the last raw touch into board pixels and publishes taps through
     * JapanLib.touchX, touchY and touchAction for updateGame. run calls it on every pass with
     * whatever onTouchEvent stored last, so while the stored action stays 0 after a press,
     * touchAction is set to 0 again on each pass and updateGame hit-tests the same point again.
     * action is compared unmasked, so values carrying pointer-index bits match none of the cases.
     */
    private void handleDrag(int action, int rawX, int rawY)
    {
        int boardX;
        int boardY;
        if (JapanLib.currentOrientation == JapanLib.defaultOrientation)
        {
            if (displayScale == 1.0F)
            {
                boardX = rawX - cameraX;
                boardY = rawY - cameraY;
            }
            else
            {
                // Dividing by the truncated percentage undoes the draw-time scaling: at
                // displayScale 1.5 with cameraX 20, a touch at x 320 maps to (320 - 20) * 100 /
                // 150 = 200 board pixels.
                boardX = (rawX - cameraX) * 100 / (int)(100.0F * displayScale);
                boardY = (rawY - cameraY) * 100 / (int)(100.0F * displayScale);
            }
        }
        else
        {
            // In the rotated layout a canvas point (px, py) appears on screen at (viewHeight - py,
            // px + viewHeight). Inverting that gives px = rawY - viewHeight and py = viewHeight -
            // rawX, and subtracting the board origin (cameraX - viewHeight, cameraY) leaves the
            // board x and y computed below.
            if (displayScale == 1.0F)
            {
                boardX = rawY - cameraX;
                boardY = viewHeight - rawX - cameraY;
            }
            else
            {
                boardX = (rawY - cameraX) * 100 / (int)(100.0F * displayScale);
                boardY = (viewHeight - rawX - cameraY) * 100 / (int)(100.0F * displayScale);
            }
            // 回転表示ではエフェクトの座標も回転に合わせる
            int rotatedX = rawY - viewHeight;
            rawY = viewHeight - rawX;
            rawX = rotatedX;
        }
        
        // A down publishes the point at once and restarts the press effect: all nine timers are
        // cleared and frame 4 is armed for three redraws at the screen point, already converted
        // for a rotated canvas.
        if (action == 0)
        {
            JapanLib.touchX = boardX;
            JapanLib.touchY = boardY;
            JapanLib.touchAction = action;
            dragActive = 1;
            for (int i = 0; i < 9; i++)
                effectTimers[i] = 0;
            effectTimers[4] = 3;
            effectX[4] = rawX;
            effectY[4] = rawY;

        }
        else if (action == 2)
        {
            // A move during a press only marks the drag, while a move with no press recorded
            // starts the effect as a down would. Either way the point is republished as
            // touchAction 0, so a drag acts as a stream of taps at the finger's position.
            if (dragActive == 1)
            {
                dragMoved = 1;
            }
            else  if (dragMoved == 0)
            {
                dragActive = 1;
                for (int j = 0; j < 9; j++)
                    effectTimers[j] = 0;
                effectTimers[4] = 3;
                effectX[4] = rawX;
                effectY[4] = rawY;
            }
        
            JapanLib.touchX = boardX;
            JapanLib.touchY = boardY;
            JapanLib.touchAction = 0;
        }
        
        // An up only clears the drag flags and publishes nothing, so lifting a finger triggers no
        // tap.
        if (action == 1)
        {
            dragActive = 0;
            dragMoved = 0;
        }
        
    }
    
    // 新しい行にオブジェクトを配置する
    private void spawnObjects(int mode, int countA, int countB, int countC,
                              int countD, int countE, int countF)
    {
        // Mode 0 fills all ten window rows with plain 0x20 cells across boardWidth columns and
        // places nothing; setupLevel uses it before carving the start shaft.
        if (mode == 0) {
            for (int j = 0; j < 10; j++)
                for (int k = 0; k < this.boardWidth; k++) {
                    this.tileGrid[j][k] = 32;
                }
            return;
        }
    
        // Every other mode scrolls the window up one row, dropping row 0, then rebuilds row 9 from
        // plain cells. The object passes run in a fixed order and later ones overwrite earlier
        // ones wherever the cell still passes their test, so each count is a number of attempts,
        // and repeated random columns make the placed total smaller.
        int j = 0;
        int k;
        int column;
        while (j < 9)
        {
            k = 0;
            while (k < this.boardWidth)
            {
                this.tileGrid[j][k] = this.tileGrid[(j + 1)][k];
                k++;
            }
            j++;
        }
        
        k = 0;
        while (k < this.boardWidth)
        {
            this.tileGrid[9][k] = 32;
            k++;
        }
        
        // countA places single 0x10 cells, each only where the cell above in row 8 has low byte
        // exactly 0x20, so a new open cell never sits under a cell with any other low byte.
        if (countA != 0)
        {
            k = 0;
            while (k < countA)
              {
                column = randomInRange(0, this.boardWidth - 1);
                if ((0xFF & this.tileGrid[8][column]) == 32)
                    this.tileGrid[9][column] = 16;
                k++;
              }
            // Runs of adjacent 0x10 cells then get the shape digits classifyTile gives for side
            // neighbours: 0x18 inside a run, 0x12 at its right end and 0x13 at its left end. For
            // 0x10 cells in columns 3 to 5 the scan writes 0x13, 0x18 and 0x12; the rewritten
            // cells keep type 0x10, so the tests further along still see them.
            k = 1;
            while (k < this.boardWidth - 1)
            {
                if (((0xF0 & this.tileGrid[9][(k - 1)]) == 16) && ((0xF0 & this.tileGrid[9][k]) == 16) && ((0xF0 & this.tileGrid[9][(k + 1)]) == 16))
                    this.tileGrid[9][k] = 24;
                if (((0xF0 & this.tileGrid[9][(k - 1)]) == 16) && ((0xF0 & this.tileGrid[9][k]) == 16) && ((0xF0 & this.tileGrid[9][(k + 1)]) != 16))
                    this.tileGrid[9][k] = 18;
                if (((0xF0 & this.tileGrid[9][(k - 1)]) != 16) && ((0xF0 & this.tileGrid[9][k]) == 16) && ((0xF0 & this.tileGrid[9][(k + 1)]) == 16))
                    this.tileGrid[9][k] = 19;
                k++;
            }
            // The loop skips columns 0 and boardWidth - 1, so these two lines shape the edge cells
            // when they join a run.
            if (((0xF0 & this.tileGrid[9][0]) == 16) && ((0xF0 & this.tileGrid[9][1]) == 16))
                this.tileGrid[9][0] = 19;
            if (((0xF0 & this.tileGrid[9][(this.boardWidth - 2)]) == 16) && ((0xF0 & this.tileGrid[9][(this.boardWidth - 1)]) == 16))
                this.tileGrid[9][(this.boardWidth - 1)] = 18;
        }
        
        // countB places single 0x30 cells in columns 1 to boardWidth - 2, only under a row-8 cell
        // with low byte 0x20 and with no 0x10 cell in the same or either side column of row 9, so
        // a new 0x30 cell never sits beside a pocket placed in this row. Its runs are then shaped
        // like countA's as 0x38, 0x32 and 0x33.
        if (countB != 0)
        {
            k = 0;
            while (k < countB)
            {
                column = randomInRange(1, this.boardWidth - 2);
                if (((0xFF & this.tileGrid[8][column]) == 32) && ((0xF0 & this.tileGrid[9][(column - 1)]) != 16) && ((0xF0 & this.tileGrid[9][column]) != 16) && ((0xF0 & this.tileGrid[9][(column + 1)]) != 16))
                    this.tileGrid[9][column] = 48;
                k++;
            }
            k = 1;
            while (k < this.boardWidth - 1)
            {
                if (((0xF0 & this.tileGrid[9][(k - 1)]) == 48) && ((0xF0 & this.tileGrid[9][k]) == 48) && ((0xF0 & this.tileGrid[9][(k + 1)]) == 48))
                    this.tileGrid[9][k] = 56;
                if (((0xF0 & this.tileGrid[9][(k - 1)]) == 48) && ((0xF0 & this.tileGrid[9][k]) == 48) && ((0xF0 & this.tileGrid[9][(k + 1)]) != 48))
                    this.tileGrid[9][k] = 50;
                if (((0xF0 & this.tileGrid[9][(k - 1)]) != 48) && ((0xF0 & this.tileGrid[9][k]) == 48) && ((0xF0 & this.tileGrid[9][(k + 1)]) == 48))
                    this.tileGrid[9][k] = 51;
                k++;
            }
        }
        
        // countC writes 0x2F and countD writes 0x4F on cells whose type digit is 0x20, which
        // includes cells an earlier countC attempt wrote. classifyTile and updateTileGroup treat
        // both low bytes as closed; the side and down actions need low byte exactly 0x20 and open
        // neither, while slot 43 needs type 0x20 and so opens 0x2F but not 0x4F.
        if (countC != 0)
        {
            k = 0;
            while (k < countC)
            {
                column = randomInRange(0, this.boardWidth - 1);
                if ((0xF0 & this.tileGrid[9][column]) == 32)
                    this.tileGrid[9][column] = 47;
                k++;
            }
        }
        
        if (countD != 0)
        {
            k = 0;
            while (k < countD)
            {
                column = randomInRange(0, this.boardWidth - 1);
                if ((0xF0 & this.tileGrid[9][column]) == 32)
                    this.tileGrid[9][column] = 79;
                k++;
            }
        }
        
        // countE writes 0x520, a 0x20 cell carrying overlay 0x500, which state 4 turns into 10 to
        // 15 points once the player stands on it. Its test is low byte 0x20, so 0x2F and 0x4F
        // cells are skipped while an earlier 0x520 cell passes again.
        if (countE != 0)
        {
            k = 0;
            while (k < countE)
            {
                column = randomInRange(0, this.boardWidth - 1);
                if ((0xFF & this.tileGrid[9][column]) == 32)
                    this.tileGrid[9][column] = 1312;
                k++;
            }
            
        }
        // countF fills a run centred on boardWidth / 2, and a count of n covers 2n - 1 columns.
        // With boardWidth 50 and countF 6, columns 20 through 30 are tried. A run wider than the
        // board is cut at its edges.
        if (countF != 0)
        {
            k = 0;
            while (k < countF)
            {
                // Each countF cell is 0x620, overlay 0x600 on a 0x20 cell, which state 4 turns
                // into 1000 points; the test is the same as countE's, so it can replace a 0x520
                // cell.
                int m = this.boardWidth / 2 + k;
                if ((m < this.boardWidth) && ((0xFF & this.tileGrid[9][m]) == 32))
                    this.tileGrid[9][m] = 1568;
                if (k != 0)
                {
                    int n = this.boardWidth / 2 - k;
                    if ((n >= 0) && ((0xFF & this.tileGrid[9][n]) == 32))
                        this.tileGrid[9][n] = 1568;
                }
                k++;
            }
        }
    }

    /**
     * drawEffects draws effect frames 4 and 5 only, and handleDrag arms only frame 4. Each call
     * spends one unit of a live timer, so an effect armed with 3 shows on three redraws, its
     * top-left 35 pixels up and left of the stored point. It draws on the screen canvas after the
     * rotation has been applied, which is why handleDrag stores rotated points.
     */
    private void drawEffects(Canvas canvas)
    {
        for (int i = 4; i < 6; i++)
        {
            if (effectTimers[i] > 0)
            {
                effectTimers[i]--;
                canvas.drawBitmap(spriteFrames[i], effectX[i] - 35, effectY[i] - 35, null);
            }
        }
    }
    
    /**
     * showMessage makes the next 20 redraws paint the message box, and a new call restarts the
     * count with new text.
     */
    private void showMessage(String line1, String line2)
    {
        this.messageTimer = 20;
        this.messageLine1 = line1;
        this.messageLine2 = line2;
    }
    
    /**
     * tryAction runs the action shown in one side slot for the player at window row 5 + rowOffset,
     * and does nothing outside state 0. When the action starts an animation it stores the used
     * sprite (original + 8), redraws that slot and returns 1; when it only turns or steps the
     * player, or the target does not qualify, the slot keeps its sprite and 0 is returned.
     */
    private int tryAction(int actionType)
    {
        if (gameState == 0)
        {
            // Sprite 41 opens the left neighbour when its low byte is exactly 0x20, handing over
            // to state 1. Otherwise the player only faces left, and steps into the neighbour
            // through state 5 if it already has type 0x10.
            if (slotSprites[actionType] == 41)
            {
                if ((playerColumn > 0) && ((tileGrid[(rowOffset + 5)][(playerColumn - 1)] & 0xFF) == 32))
                {
                    gameState = 1;
                    stateTimer = 0;
                    tileGrid[(rowOffset + 5)][playerColumn] = (0xFFF & tileGrid[(rowOffset + 5)][playerColumn]) + 20480;
                    facing = -1;
                    slotSprites[actionType] = 49;
                    nextFrameTime = System.currentTimeMillis();
                    drawSprite(slotSprites[actionType], 9, actionType);
                    return 1;
                }
                else
                {
                    tileGrid[(rowOffset + 5)][playerColumn] = (0xFFF & tileGrid[(rowOffset + 5)][playerColumn]) + 20480;
                    facing = -1;
                    if ((playerColumn + facing >= 0) && ((tileGrid[(rowOffset + 5)][(playerColumn + facing)] & 0xF0) == 16))
                    {
                        gameState = 5;
                        stateTimer = 0;
                    }
                    nextFrameTime = System.currentTimeMillis();
                    return 0;
                }
            }
            else if (slotSprites[actionType] == 42)
            {
                // Sprite 42 mirrors 41 to the right, with the 0x9000 pose, state 2 and used sprite
                // 50, or state 6 for a plain step.
                if (((tileGrid[(rowOffset + 5)][(playerColumn + 1)] & 0xFF) == 32) && ((playerColumn < boardWidth)))
                {
                    gameState = 2;
                    stateTimer = 0;
                    tileGrid[(rowOffset + 5)][playerColumn] = (0xFFF & tileGrid[(rowOffset + 5)][playerColumn]) + 32768 + 4096;
                    facing = 1;
                    slotSprites[actionType] = 50;
                    nextFrameTime = System.currentTimeMillis();
                    drawSprite(slotSprites[actionType], 9, actionType);
                    return 1;
                }
                else
                {
                    tileGrid[(rowOffset + 5)][playerColumn] = (0xFFF & tileGrid[(rowOffset + 5)][playerColumn]) + 32768 + 4096;
                    facing = 1;
                    if ((playerColumn + facing <= boardWidth) && ((tileGrid[(rowOffset + 5)][(playerColumn + facing)] & 0xF0) == 16))
                    {
                        gameState = 6;
                        stateTimer = 0;
                    }
                    nextFrameTime = System.currentTimeMillis();
                    return 0;
                }
            }
            else if (slotSprites[actionType] == 40)
            {
                // Sprite 40 opens the cell below when its low byte is 0x20 and playerRow is still
                // under boardHeight; state 3 then opens it and state 4 lets the player fall in.
                // Otherwise the player faces down, and a 0x100 overlay below brings a lifted
                // player back to row 5, as the lower board area does.
                if (((tileGrid[(rowOffset + 6)][playerColumn] & 0xFF) == 32) && ((playerRow < boardHeight)))
                {
                    gameState = 3;
                    stateTimer = 0;
                    tileGrid[(rowOffset + 5)][playerColumn] = (0xFFF & tileGrid[(rowOffset + 5)][playerColumn]) + 4096;
                    facing = 0;
                    slotSprites[actionType] = 48;
                    nextFrameTime = System.currentTimeMillis();
                    drawSprite(slotSprites[actionType], 9, actionType);
                    return 1;
                }
                else
                {
                    if ((tileGrid[(rowOffset + 6)][playerColumn] & 0xF00) == 256)
                    {
                        tileGrid[(rowOffset + 5)][playerColumn] &= 0xFFF;
                        rowOffset = 0;
                    }
                    tileGrid[(rowOffset + 5)][playerColumn] = (0xFFF & tileGrid[(rowOffset + 5)][playerColumn]) + 4096;
                    this.facing = 0;
                    this.nextFrameTime = System.currentTimeMillis();
                    return 0;
                }
            }
            else if (slotSprites[actionType] == 43)
            {
                // Sprite 43 targets the neighbour in the facing direction, or the cell below when
                // facing is 0, and needs its type digit to be 0x20, so it also takes 0x2F, 0x520
                // and 0x620 cells. It writes overlay 0x200 as the first frame of state 8; with no
                // qualifying target nothing changes and 0 is returned.
                if (facing == -1)
                {
                    if ((playerColumn > 0) && ((tileGrid[(rowOffset + 5)][(playerColumn + facing)] & 0xF0) == 32))
                    {
                        gameState = 8;
                        stateTimer = 0;
                        tileGrid[(rowOffset + 5)][(playerColumn + facing)] = (0xF0FF & tileGrid[(rowOffset + 5)][(playerColumn + facing)]) + 512;
                        slotSprites[actionType] = 51;
                        nextFrameTime = System.currentTimeMillis();
                        drawSprite(slotSprites[actionType], 9, actionType);
                        return 1;
                    }
                }
                else if (facing == 0)
                {
                    if (((tileGrid[(rowOffset + 6)][playerColumn] & 0xF0) == 32) && (playerRow < boardHeight))
                    {
                        gameState = 8;
                        stateTimer = 0;
                        tileGrid[(rowOffset + 6)][playerColumn] = (0xF0FF & tileGrid[(rowOffset + 6)][playerColumn]) + 512;
                        slotSprites[actionType] = 51;
                        nextFrameTime = System.currentTimeMillis();
                        drawSprite(slotSprites[actionType], 9, actionType);
                        return 1;
                    }
                }
                else if (facing == 1)
                {
                    if (((tileGrid[(rowOffset + 5)][(playerColumn + facing)] & 0xF0) == 32) && ((playerColumn < boardWidth)))
                    {
                        gameState = 8;
                        stateTimer = 0;
                        tileGrid[(rowOffset + 5)][(playerColumn + facing)] = (0xF0FF & tileGrid[(rowOffset + 5)][(playerColumn + facing)]) + 512;
                        slotSprites[actionType] = 51;
                        nextFrameTime = System.currentTimeMillis();
                        drawSprite(slotSprites[actionType], 9, actionType);
                        return 1;
                    }
                }
            }
            else if (slotSprites[actionType] == 44)
            {
                // Sprite 44 needs the cell above the player to have type 0x10. It puts overlay
                // 0x100 on the player's own cell and enters state 4, which lands at once when the
                // cell below is closed and then refills the slots through state 9; the overlay is
                // what lets the upper board area lift the player, and a 0x100 overlay below the
                // player stops a fall.
                if ((tileGrid[(rowOffset + 4)][playerColumn] & 0xF0) == 16)
                {
                    gameState = 4;
                    stateTimer = 0;
                    tileGrid[(rowOffset + 5)][playerColumn] = (0xF0FF & tileGrid[(rowOffset + 5)][playerColumn]) + 256;
                    slotSprites[actionType] = 52;
                    nextFrameTime = System.currentTimeMillis();
                    drawSprite(slotSprites[actionType], 9, actionType);
                    return 1;
                }
            }
        }
        return 0;
    }
    
    /**
     * range counts the values from min to max inclusive, for example 5 for (40, 44); a range of 0
     * or less returns min without consulting RandomSource.
     */
    private static int randomInRange(int min, int max)
    {
        int range = max - min + 1;
        return range > 0 ? min + RandomSource.nextInt(range) : min;
    }
    
    /**
     * boardWidth and boardHeight are set per stage by setupLevel. boardWidth bounds the used
     * columns of each tileGrid row, and boardHeight is the depth at which new rows stop getting
     * objects and whose reaching clears the stage.
     */
    private int boardWidth;
    private int boardHeight;
    
    // ゲーム状態の更新と再描画
    private void updateGame()
    {
        // Reset and give-up requests are handled on a pass of their own without a tick: a reset
        // acts through state 10 on the next tick, and a give-up paints the game-over text and
        // waits in state 7 for a tap. difficulty is refreshed here so the restarted stage uses the
        // current level.
        if (JapanLib.resetRequested == 1)
        {
            this.stateTimer = 0;
            this.gameState = 10;
            this.difficulty = JapanLib.difficultyLevel;
            JapanLib.resetRequested = 0;
        }
        else if (JapanLib.giveUpRequested == 1)
        {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextSize(48.0F);
            paint.setColor(Color.WHITE);
            backCanvas.drawText((String)getResources().getText(R.string.game_over), 50.0F, 70.0F, paint);
            paint.setColor(Color.BLACK);
            backCanvas.drawText((String)getResources().getText(R.string.game_over), 51.0F, 71.0F, paint);
            this.gameState = 7;
            this.stateTimer = 0;
            JapanLib.giveUpRequested = 0;
        }
        else {
            // An orientation change only switches between the two layouts surfaceChanged already
            // computed; the camera returns to the centred offset, while a pending panTimer keeps
            // counting and then restores the new targetCameraX.
            if (JapanLib.orientationChanged == 1)
            {
                if (JapanLib.currentOrientation == JapanLib.defaultOrientation)
                {
                    this.viewWidth = this.surfaceWidth;
                    this.viewHeight = this.surfaceHeight;
                    this.displayScale = scale;
                    this.cameraX = fitOffsetX;
                    this.cameraY = fitOffsetY;
                    this.targetCameraX = fitCameraX;
                    this.targetCameraMinX = fitCameraMinX;
                    this.targetCameraMaxX = fitCameraMaxX;
                }
                else
                {
                    this.viewWidth = this.rotatedWidth;
                    this.viewHeight = this.rotatedHeight;
                    this.displayScale = altScale;
                    this.cameraX = altOffsetX;
                    this.cameraY = altOffsetY;
                    this.targetCameraX = altCameraX;
                    this.targetCameraMinX = altCameraMinX;
                    this.targetCameraMaxX = altCameraMaxX;
                }
                JapanLib.orientationChanged = 0;
            }
        
            boolean markerInPlay;
            // A tick runs once the frame time has passed or a touch value 0, 1 or 2 is waiting, so
            // taps are handled on the next pass instead of after the interval. Other passes sleep
            // 10 ms and still post a frame when needsRedraw was set.
            if ((System.currentTimeMillis() > this.nextFrameTime) || (JapanLib.touchAction == 0) || (JapanLib.touchAction == 2) || (JapanLib.touchAction == 1))
            {
                this.nextFrameTime = (System.currentTimeMillis() + 250L);
                
                // panTimer counts ticks while the camera is panned away, and when it reaches 0
                // the camera snaps back to targetCameraX.
                if (this.panTimer > 0)
                {
                    this.panTimer -= 1;
                    if (this.panTimer == 0) this.cameraX = this.targetCameraX;
                }
                
                this.animFrame += 1;
                if (this.animFrame > 70)
                {
                    this.animFrame = 0;
                }
                
                // Scroll modes 1 and 3 hold the camera at one end. panTimer 2 brings it back two
                // ticks after the mode changes.
                if (JapanLib.scrollMode == 1)
                {
                    this.cameraX = this.targetCameraMinX;
                    this.panTimer = 2;
                }
                else if (JapanLib.scrollMode == 3)
                {
                    this.cameraX = this.targetCameraMaxX;
                    this.panTimer = 2;
                }
                
                int zone;
                // Taps are hit-tested in board pixels, and in scroll mode 2 the returned zone pans
                // the camera: a side zone to its limit for 40 ticks, the middle zone back to rest
                // at once. touchAction is then set to -999 so this tick does not handle the tap
                // twice.
                if (JapanLib.touchAction == 0)
                {
                    zone = hitTestButtons(JapanLib.touchX, JapanLib.touchY);
                    if (JapanLib.scrollMode == 2)
                    {
                        if (zone == 1)
                        {
                            this.cameraX = this.targetCameraMinX;
                            this.panTimer = 40;
                        }
                        else if (zone == 2)
                        {
                            this.cameraX = this.targetCameraX;
                            this.panTimer = 0;
                        }
                        else if (zone == 3)
                        {
                            this.cameraX = this.targetCameraMaxX;
                            this.panTimer = 40;
                        }
                    }
                    JapanLib.touchAction = -999;
                }
                
                // Touch values 2 and 1 are cleared without other effect, after forcing this tick.
                if (JapanLib.touchAction == 2)
                {
                    JapanLib.touchAction = -999;
                }
                
                if (JapanLib.touchAction == 1)
                {
                    JapanLib.touchAction = -999;
                }
                
                // JapanLib.pendingEvent is cleared on each tick without other effect here.
                if (JapanLib.pendingEvent == 1)
                {
                    JapanLib.pendingEvent = 0;
                }
                
                Paint paint;
                String language;
                switch (this.gameState)
                {
                    default:
                            break;
                    case 0:
                        // In state 0 with stateTimer 0, each tick checks the end conditions:
                        // standing on a 0x30 cell ends the game, and playerRow at or past
                        // boardHeight clears the stage. The texts go onto backCanvas twice, white
                        // and then black one pixel lower and right, and state 7 stops the board
                        // redraw so they stay visible.
                        if (stateTimer == 0)
                        {
                            if ((0xF0 & tileGrid[(rowOffset + 5)][playerColumn]) == 48)
                            {
                                paint = new Paint();
                                paint.setAntiAlias(true);
                                paint.setTextSize(48.0F);
                                paint.setColor(Color.WHITE);
                                backCanvas.drawText((String)getResources().getText(R.string.game_over), 50.0F, 70.0F, paint);
                                paint.setColor(Color.BLACK);
                                backCanvas.drawText((String)getResources().getText(R.string.game_over), 51.0F, 71.0F, paint);
                                gameState = 7;
                                stateTimer = 0;
                            }
                            else if (playerRow >= boardHeight)
                            {
                                paint = new Paint();
                                paint.setAntiAlias(true);
                                paint.setTextSize(48.0F);
                                paint.setColor(Color.WHITE);
                                backCanvas.drawText((String)getResources().getText(R.string.stage_clear), 50.0F, 70.0F, paint);
                                paint.setColor(Color.BLACK);
                                backCanvas.drawText((String)getResources().getText(R.string.stage_clear), 51.0F, 71.0F, paint);
                                // Clearing stores the current score as savedScore for the next
                                // setupLevel to copy back. Stage 36 is the last index with its own
                                // message and board size, so clearing it leads to state 11 and the
                                // all-clear message instead of a higher stage.
                                JapanLib.savedScore = this.score;
                                if (JapanLib.stage < 36)
                                {
                                    JapanLib.stage += 1;
                                    this.gameState = 7;
                                    this.stateTimer = 0;
                                }
                                else
                                {
                                    this.gameState = 11;
                                    this.stateTimer = 0;
                                    showMessage((String)getResources().getText(R.string.all_clear_1), (String)getResources().getText(R.string.all_clear_2));
                                }
                            }
                        }
                        else
                        {
                            this.stateTimer = 0;
                            // With stateTimer 1 the stage message is shown once and the flag
                            // cleared. messageIds and subMessageIds have 37 entries, one for each
                            // stage 0 to 36. getLanguage returns a bare code such as ja, which
                            // equals Locale.JAPANESE.toString(); users with that language get the
                            // first line alone, others also the goal line.
                            language = Locale.getDefault().getLanguage();
                            if ((language.equals(Locale.JAPAN.toString())) || (language.equals(Locale.JAPANESE.toString())))
                                showMessage((String)getResources().getText(this.messageIds[JapanLib.stage]), "");
                            else
                                showMessage((String)getResources().getText(this.messageIds[JapanLib.stage]), (String)getResources().getText(this.subMessageIds[JapanLib.stage]));
                        }
                        break;
                    case 1:
                        // State 1 opens the left neighbour over nine ticks, eight of 250 ms and a
                        // last one of 83 ms. Tick 2 switches to the 0x7000 pose and sets
                        // blinkPhase to 1; because the end of every tick flips blinkPhase, the
                        // sound then plays on ticks 2, 4 and 6. Tick 8 restores the 0x5000 pose
                        // and opens the neighbour, and tick 9 moves the pose across and hands over
                        // to state 4.
                        this.stateTimer += 1;
                        if (this.stateTimer == 2)
                        {
                            this.tileGrid[(rowOffset + 5)][this.playerColumn] = (0xFFF & this.tileGrid[(rowOffset + 5)][this.playerColumn]) + 28672;
                            this.blinkPhase = 1;
                            playSound(4);
                        }
                        else if (this.stateTimer == 8)
                        {
                            this.nextFrameTime = (System.currentTimeMillis() + 83L);
                            this.tileGrid[(rowOffset + 5)][this.playerColumn] = (0xFFF & this.tileGrid[(rowOffset + 5)][this.playerColumn]) + 20480;
                            // (0xFF00 & cell) + 16 gives the neighbour type 0x10 and shape 0 while
                            // keeping its overlay, so a 0x500 or 0x600 overlay survives for state
                            // 4 to award; updateTileGroup then sets the real shapes and may spread
                            // type 0x30.
                            this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)] = ((0xFF00 & this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)]) + 16);
                            updateTileGroup(this.playerColumn + this.facing, rowOffset + 5);
                        }
                        else
                        if (this.stateTimer > 8)
                        {
                            this.nextFrameTime = (System.currentTimeMillis() + 83L);
                            this.tileGrid[(rowOffset + 5)][this.playerColumn] &= 0xFFF;
                            this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)] = ((0xFFF & this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)]) + 20480);
                            this.playerColumn += this.facing;
                            this.gameState = 4;
                            this.stateTimer = 0;
                        }
                        else if ((this.stateTimer > 2) && (this.blinkPhase == 1))
                        {
                            playSound(4);
                        }
                        break;
                    case 2:
                        // State 2 is state 1 mirrored to the right, with the 0xB000 pose while
                        // opening and 0x9000 before and after.
                        this.stateTimer += 1;
                        if (this.stateTimer == 2)
                        {
                            this.tileGrid[(rowOffset + 5)][this.playerColumn] = ((0xFFF & this.tileGrid[(rowOffset + 5)][this.playerColumn]) + 45056);
                            this.blinkPhase = 1;
                            playSound(4);
                        }
                        else if (this.stateTimer == 8)
                        {
                            this.nextFrameTime = (System.currentTimeMillis() + 83L);
                            this.tileGrid[(rowOffset + 5)][this.playerColumn] = ((0xFFF & this.tileGrid[(rowOffset + 5)][this.playerColumn]) + 36864);
                            this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)] = ((0xFF00 & this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)]) + 16);
                            updateTileGroup(this.playerColumn + this.facing, rowOffset + 5);
                        }
                        else
                        if (this.stateTimer > 8)
                        {
                            this.nextFrameTime = (System.currentTimeMillis() + 83L);
                            this.tileGrid[(rowOffset + 5)][this.playerColumn] &= 0xFFF;
                            this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)] = ((0xFFF & this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)]) + 36864);
                            this.playerColumn += this.facing;
                            this.gameState = 4;
                            this.stateTimer = 0;
                        }
                        else if ((this.stateTimer > 2) && (this.blinkPhase == 1))
                        {
                            playSound(4);
                        }
                        break;
                    case 3:
                        // State 3 opens the cell below with the 0x3000 pose. It sets blinkPhase to
                        // 0 and tests for 0, which after the end-of-tick flips also gives sounds
                        // on ticks 2, 4 and 6. It leaves the pose in place; state 4 then finds the
                        // new 0x10 cell below and lets the player fall into it.
                        this.stateTimer += 1;
                        if (this.stateTimer == 2)
                        {
                            this.tileGrid[(rowOffset + 5)][this.playerColumn] = ((0xFFF & this.tileGrid[(rowOffset + 5)][this.playerColumn]) + 12288);
                            this.blinkPhase = 0;
                            playSound(4);
                        }
                        else if (this.stateTimer == 8)
                        {
                            this.nextFrameTime = (System.currentTimeMillis() + 83L);
                            this.tileGrid[(rowOffset + 5)][this.playerColumn] = ((0xFFF & this.tileGrid[(rowOffset + 5)][this.playerColumn]) + 4096);
                            this.tileGrid[(rowOffset + 6)][this.playerColumn] = ((0xFF00 & this.tileGrid[(rowOffset + 6)][this.playerColumn]) + 16);
                            updateTileGroup(this.playerColumn, rowOffset + 6);
                        }
                        else
                        if (this.stateTimer > 8)
                        {
                            this.nextFrameTime = (System.currentTimeMillis() + 83L);
                            this.gameState = 4;
                            this.stateTimer = 0;
                        }
                        else if ((this.stateTimer > 2) && (this.blinkPhase == 0))
                        {
                            playSound(4);
                        }
                        break;
                    case 4:
                        // State 4 runs once per 83 ms tick while the player falls. Overlays on the
                        // player's cell are collected first, 0x500 adding randomInRange(10, 15)
                        // points and 0x600 adding 1000, and the 0xF0FF mask removes the overlay so
                        // each pays once.
                        this.nextFrameTime = (System.currentTimeMillis() + 83L);
                        if ((this.tileGrid[(rowOffset + 5)][this.playerColumn] & 0xF00) == 1280)
                        {
                            this.tileGrid[(rowOffset + 5)][this.playerColumn] &= 0xF0FF;
                            this.score += randomInRange(10, 15);
                            playSound(3);
                        }
                        if ((this.tileGrid[(rowOffset + 5)][this.playerColumn] & 0xF00) == 1536)
                        {
                            this.tileGrid[(rowOffset + 5)][this.playerColumn] &= 0xF0FF;
                            this.score += 1000;
                            playSound(2);
                        }
                        // The fall ends when the cell below does not have type 0x10 or carries the
                        // 0x100 overlay. Landing waits 333 ms, turns every used slot (sprite above
                        // 45) back to 45 and redraws the slot column, then lets state 9 refill
                        // them.
                        if (((0xF0 & this.tileGrid[(rowOffset + 6)][this.playerColumn]) != 16) || ((this.tileGrid[(rowOffset + 6)][this.playerColumn] & 0xF00) == 256))
                        {
                            this.nextFrameTime = (System.currentTimeMillis() + 333L);
                            for (int i = 0; i < 8; i++)
                            {
                                if (this.slotSprites[i] > 45)
                                    this.slotSprites[i] = 45;
                                drawSprite(this.slotSprites[i], 9, i);
                            }
                            this.gameState = 9;
                            this.stateTimer = 0;
                        }
                        else
                        {
                            // Falling moves the pose into the cell below, keeping the facing. From
                            // row 4 (rowOffset -1) this only restores rowOffset; from row 5 it
                            // raises playerRow and asks buildLevel for the row at depth playerRow
                            // + 4, and the scroll in spawnObjects carries the pose from row 6 back
                            // to row 5, keeping the player in the middle of the window.
                            this.tileGrid[(rowOffset + 5)][this.playerColumn] &= 0xFFF;
                            if (this.facing == -1)
                                this.tileGrid[(rowOffset + 6)][this.playerColumn] = ((0xFFF & this.tileGrid[(rowOffset + 6)][this.playerColumn]) + 20480);
                            else if (this.facing == 1)
                                this.tileGrid[(rowOffset + 6)][this.playerColumn] = ((0xFFF & this.tileGrid[(rowOffset + 6)][this.playerColumn]) + 36864);
                            else
                                this.tileGrid[(rowOffset + 6)][this.playerColumn] = ((0xFFF & this.tileGrid[(rowOffset + 6)][this.playerColumn]) + 4096);
                            if (rowOffset == -1)
                                rowOffset = 0;
                            else
                            {
                                this.playerRow += 1;
                                buildLevel(JapanLib.stage, this.playerRow + 4);
                            }
                        }
                        // Score and steps are redrawn on every fall tick; at playerRow 12 the step
                        // column shows 72.
                        drawScore(this.score, 491, 211);
                        drawSteps(this.playerRow * 6, 491, 101);
                        break;
                    case 5:
                        // States 5 and 6 move the pose one column in a single 83 ms tick, into a
                        // cell already found to have type 0x10, and then let state 4 check for a
                        // fall.
                        this.nextFrameTime = (System.currentTimeMillis() + 83L);
                        this.tileGrid[(rowOffset + 5)][this.playerColumn] &= 0xFFF;
                        this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)] = ((0xFFF & this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)]) + 20480);
                        this.playerColumn += this.facing;
                        this.gameState = 4;
                        this.stateTimer = 0;
                        break;
                    case 6:
                        this.nextFrameTime = (System.currentTimeMillis() + 83L);
                        this.tileGrid[(rowOffset + 5)][this.playerColumn] &= 0xFFF;
                        this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)] = ((0xFFF & this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)]) + 36864);
                        this.playerColumn += this.facing;
                        this.gameState = 4;
                        this.stateTimer = 0;
                        break;
                    case 8:
                        // State 8 animates the slot-43 action on its target: tick 2 plays sound 0
                        // and sets overlay 0x300, tick 3 sets 0x400, tick 4 holds and tick 5 gives
                        // the cell type 0x10. The 0xF000 mask there keeps only the pose digit, so
                        // a 0x500 or 0x600 overlay on that cell is cleared rather than collected,
                        // unlike the opening in states 1 to 3.
                        this.stateTimer += 1;
                        if (this.stateTimer == 2)
                        {
                            playSound(0);
                            if (this.facing == -1)
                                this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)] = ((0xF0FF & this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)]) + 768);
                            else if (this.facing == 0)
                                this.tileGrid[(rowOffset + 6)][(this.playerColumn + this.facing)] = ((0xF0FF & this.tileGrid[(rowOffset + 6)][(this.playerColumn + this.facing)]) + 768);
                            else if (this.facing == 1)
                                this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)] = ((0xF0FF & this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)]) + 768);
                        }
                        else if (this.stateTimer == 3)
                        {
                            if (this.facing == -1)
                                this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)] = ((0xF0FF & this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)]) + 1024);
                            else if (this.facing == 0)
                                this.tileGrid[(rowOffset + 6)][(this.playerColumn + this.facing)] = ((0xF0FF & this.tileGrid[(rowOffset + 6)][(this.playerColumn + this.facing)]) + 1024);
                            else if (this.facing == 1)
                                this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)] = ((0xF0FF & this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)]) + 1024);
                        }
                        else
                        if (this.stateTimer > 4)
                        {
                            if (this.facing == -1)
                            {
                                this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)] = ((0xF000 & this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)]) + 16);
                                updateTileGroup(this.playerColumn + this.facing, rowOffset + 5);
                            }
                            else if (this.facing == 0)
                            {
                                this.tileGrid[(rowOffset + 6)][(this.playerColumn + this.facing)] = ((0xF000 & this.tileGrid[(rowOffset + 6)][(this.playerColumn + this.facing)]) + 16);
                                updateTileGroup(this.playerColumn + this.facing, rowOffset + 6);
                            }
                            else if (this.facing == 1)
                            {
                                this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)] = ((0xF000 & this.tileGrid[(rowOffset + 5)][(this.playerColumn + this.facing)]) + 16);
                                updateTileGroup(this.playerColumn + this.facing, rowOffset + 5);
                            }
                            this.gameState = 4;
                            this.stateTimer = 0;
                        }
                        break;
                    case 9:
                        // State 9 refills every slot showing 45, drawing from 40 to 44 when no
                        // cell in window rows 4 to 6 carries the 0x100 overlay and no slot shows
                        // 44, and from 40 to 43 otherwise. Setting i to 7 and j to boardWidth ends
                        // both loops at the first such cell.
                        this.nextFrameTime = (System.currentTimeMillis() + 83L);
                        markerInPlay = false;
                        for (int i = 4; i < 7; i++)
                        {
                            for (int j = 0; j < this.boardWidth; j++)
                            {
                                if ((this.tileGrid[i][j] & 0xF00) == 256)
                                {
                                    markerInPlay = true;
                                    i = 7;
                                    j = this.boardWidth;
                                }
                            }
                        }
                        for (int i = 0; i < 8; i++)
                        {
                            if (this.slotSprites[i] == 44)
                            {
                                markerInPlay = true;
                            }
                        }
                        if (!markerInPlay)
                        {
                            for (int i = 0; i < 8; i++)
                            {
                                if (this.slotSprites[i] == 45)
                                {
                                    this.slotSprites[i] = randomInRange(40, 44);
                                }
                            }
                        }
                        else
                        {
                            for (int i = 0; i < 8; i++)
                            {
                                if (this.slotSprites[i] == 45)
                                {
                                    this.slotSprites[i] = randomInRange(40, 43);
                                }
                            }
                        }
                        for (int i = 0; i < 8; i++)
                        {
                            drawSprite(this.slotSprites[i], 9, i);
                        }
                        // If the player ended on a 0x30 cell, every 0x10 cell in the window
                        // becomes 0x30 with its other digits kept, and the state 0 tick that
                        // follows ends the game.
                        if ((this.tileGrid[(rowOffset + 5)][this.playerColumn] & 0xF0) == 48)
                        {
                            playSound(1);
                            for (int i = 0; i < 10; i++)
                                for (int j = 0; j < this.boardWidth; j++)
                                    if ((this.tileGrid[i][j] & 0xF0) == 16)
                                        this.tileGrid[i][j] = ((this.tileGrid[i][j] & 0xFF0F) + 48);
                        }
                        this.gameState = 0;
                        this.stateTimer = 0;
                        break;
                    
                    case 10:
                        // State 10 wipes progress: the difficultyProgress entry for the current
                        // level, savedScore and stage go to 0 with fresh checks, then the first
                        // stage is set up and drawn, and stateTimer 1 shows its message on the
                        // next tick. JapanLib.difficultyLevel must be 1 to 5 for that index.
                        JapanLib.difficultyProgress[(JapanLib.difficultyLevel - 1)] = 0;
                        JapanLib.savedScore = 0;
                        JapanLib.savedScoreCheck = JapanLib.checksum(0);
                        JapanLib.stage = 0;
                        JapanLib.stageCheck = JapanLib.checksum(0);
                        setupLevel();
                        drawScore(this.score, 491, 211);
                        drawSteps(this.playerRow * 6, 491, 101);
                        drawBoard(this.playerColumn, this.blinkPhase);
                        for (int i = 0; i < 8; i++)
                        {
                            drawSprite(this.slotSprites[i], 9, i);
                        }
                        this.gameState = 0;
                        this.stateTimer = 1;
                        
                        break;
                }
                // State 7 skips the board redraw so the game-over or clear text over the board
                // stays; every other state flips the blink phase and redraws the 9 x 9 view around
                // playerColumn.
                if (this.gameState != 7)
                {
                    if (this.blinkPhase == 0)
                        this.blinkPhase = 1;
                    else
                        this.blinkPhase = 0;
                    drawBoard(this.playerColumn, this.blinkPhase);
                }
                this.needsRedraw = 1;
            }
            else
            {
                try
                {
                    Thread.sleep(10L);
                }
                catch (Exception error)
                {
                }
            }
            // The redraw first paints the HUD onto backCanvas: difficulty name and score
            // right-aligned at x 400, each in white and then in red one pixel lower and right.
            // titleIds has six entries with index 0 and 1 both naming the first level, so levels 1
            // to 5 index it directly.
            if (needsRedraw == 1)
            {
                Paint paint = new Paint();
                paint.setTextSize(16.0F);
                paint.setTextAlign(Paint.Align.RIGHT);
                paint.setColor(Color.WHITE);
                backCanvas.drawText((String)getResources().getText(this.titleIds[JapanLib.difficultyLevel]), 400.0F, 25.0F, paint);
                paint.setColor(Color.RED);
                backCanvas.drawText((String)getResources().getText(this.titleIds[JapanLib.difficultyLevel]), 401.0F, 26.0F, paint);
                paint.setTextSize(24.0F);
                paint.setColor(Color.WHITE);
                backCanvas.drawText(" " + this.score, 400.0F, 60.0F, paint);
                paint.setColor(Color.RED);
                backCanvas.drawText(" " + this.score, 401.0F, 61.0F, paint);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setColor(Color.BLACK);
                // The message box is a grey shadow, a red frame and a white panel, and a line
                // longer than 40 characters drops from 16 to 12-point text. messageTimer falls on
                // each redraw, so a message lasts 20 redraws rather than 20 ticks.
                if (this.messageTimer > 0)
                {
                    paint.setAntiAlias(true);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(16.0F);
                    paint.setColor(Color.GRAY);
                    backCanvas.drawRect(new Rect(21, 176, 411, 231), paint);
                    paint.setColor(Color.RED);
                    backCanvas.drawRect(new Rect(20, 175, 410, 230), paint);
                    paint.setColor(Color.WHITE);
                    backCanvas.drawRect(new Rect(21, 176, 408, 228), paint);
                    paint.setColor(Color.BLACK);
                    if (this.messageLine1.length() > 40)
                        paint.setTextSize(12.0F);
                    else
                        paint.setTextSize(16.0F);
                    backCanvas.drawText(this.messageLine1, 35.0F, 200.0F, paint);
                    if (this.messageLine2.length() > 40)
                        paint.setTextSize(12.0F);
                    else
                        paint.setTextSize(16.0F);
                    backCanvas.drawText(this.messageLine2, 35.0F, 220.0F, paint);
                    this.messageTimer -= 1;
                }
                try
                {
                    // The frame is drawn only when lockCanvas returns a canvas, and the
                    // surrounding try swallows any exception, so a failed post drops that frame
                    // and the next one tries again.
                    synchronized (this.surfaceHolder)
                    {
                        Canvas canvas = this.surfaceHolder.lockCanvas();
                        if (canvas != null)
                        {
                            // The brown fill covers the margins the board leaves, then the board
                            // is drawn with the same rotation and scaling rules as resetLevel's
                            // first frame, a fresh scaled copy of levelBitmap being made for each
                            // frame when displayScale is not 1, and the effects go on top.
                            canvas.drawColor(Color.rgb(153, 102, 0));
                            
                            if (JapanLib.currentOrientation != JapanLib.defaultOrientation)
                                canvas.rotate(90.0F, 0.0F, this.viewHeight);
                            
                            if (this.displayScale == 1.0F)
                            {
                                Rect boardRect = new Rect(0, 0, 519, 424);
                                Rect screenRect;
                                if (JapanLib.currentOrientation == JapanLib.defaultOrientation)
                                    screenRect = new Rect(this.cameraX, this.cameraY, this.cameraX + 519, this.cameraY + 424);
                                else
                                    screenRect = new Rect(this.cameraX - this.viewHeight, this.cameraY, this.cameraX - this.viewHeight + 519, this.cameraY + 424);
                                canvas.drawBitmap(this.levelBitmap, boardRect, screenRect, null);
                            }
                            else
                            {
                                int scaledHeight = (int)(100.0F * this.displayScale) * 424 / 100;
                                int scaledWidth = (int)(100.0F * this.displayScale) * 519 / 100;
                                Bitmap scaledBitmap = Bitmap.createScaledBitmap(this.levelBitmap, scaledWidth, scaledHeight, true);
                                if (JapanLib.currentOrientation == JapanLib.defaultOrientation)
                                    canvas.drawBitmap(scaledBitmap, this.cameraX, this.cameraY, null);
                                else
                                    canvas.drawBitmap(scaledBitmap, this.cameraX - this.viewHeight, this.cameraY, null);
                            }
                            
                            drawEffects(canvas);
                        }
                        this.surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
                catch (Exception error)
                {
                }
                this.needsRedraw = 0;
            }
        }
    }
    
    // スプライトシートから1コマを盤面の升目に描画する。
    private void drawSprite(int spriteIndex, int column, int row)
    {
        // The sheet is 8 cells wide, with a 47-pixel pitch and 46-pixel cells starting at 1. Index
        // 45 is row 5, column 5, source (236, 236)-(282, 282). column is the target column and
        // row the target row, both in 46-pixel steps. Columns above 8 belong to the side panel
        // and get a 15-pixel margin instead of 5, so column 9 starts at x 429.
        int sheetRow = spriteIndex / 8;
        int sheetColumn = spriteIndex % 8;
        Rect source = new Rect(1 + sheetColumn * 47, 1 + sheetRow * 47, 47 + sheetColumn * 47, 47 + sheetRow * 47);
        Rect destination;
        if (column > 8)
            destination = new Rect(15 + column * 46, 15 + row * 46, 61 + column * 46, 61 + row * 46);
        else
            destination = new Rect(5 + column * 46, 5 + row * 46, 51 + column * 46, 51 + row * 46);
        backCanvas.drawBitmap(spriteSheet, source, destination, null);
        // Any sprite draw marks the frame dirty, so the next updateGame pass posts it even when no
        // tick runs.
        needsRedraw = 1;
    }
    
    // ステージの初期化
    private void setupLevel()
    {
        stateTimer = 1;
        gameState = 0;
        
        int stage = JapanLib.stage;
        // Board size depends on JapanLib.stage, and a stage with no branch keeps 50 x 50;
        // boardWidth sets how many tileGrid columns are used and boardHeight how deep the player
        // must fall to clear.
        boardWidth = 50;
        boardHeight = 50;
        if (stage == 0) {
            boardWidth = 50;
            boardHeight = 70;
        } else if (stage == 1) {
            boardWidth = 80;
            boardHeight = 80;
        } else if (stage == 2) {
            boardWidth = 100;
            boardHeight = 100;
        } else if (stage == 3) {
            boardWidth = 160;
            boardHeight = 200;
        } else if (stage == 4) {
            boardWidth = 160;
            boardHeight = 200;
        } else if (stage == 5) {
            boardWidth = 160;
            boardHeight = 200;
        } else if (stage == 6) {
            boardWidth = 200;
            boardHeight = 250;
        } else if (stage == 7) {
            boardWidth = 250;
            boardHeight = 300;
        } else if (stage == 8) {
            boardWidth = 170;
            boardHeight = 400;
        } else if (stage == 9) {
            boardWidth = 250;
            boardHeight = 200;
        } else if (stage == 10) {
            boardWidth = 250;
            boardHeight = 400;
        } else if (stage == 11) {
            boardWidth = 400;
            boardHeight = 600;
        } else if (stage == 12) {
            boardWidth = 200;
            boardHeight = 500;
        } else if (stage == 13) {
            boardWidth = 100;
            boardHeight = 300;
        } else if (stage == 14) {
            boardWidth = 200;
            boardHeight = 600;
        } else if (stage == 15) {
            boardWidth = 70;
            boardHeight = 400;
        } else if (stage == 16) {
            boardWidth = 500;
            boardHeight = 500;
        } else if (stage == 17) {
            boardWidth = 700;
            boardHeight = 600;
        } else if (stage == 18) {
            boardWidth = 70;
            boardHeight = 400;
        } else if (stage == 19) {
            boardWidth = 500;
            boardHeight = 500;
        } else if (stage == 20) {
            boardWidth = 50;
            boardHeight = 100;
        } else if (stage == 21) {
            boardWidth = 20;
            boardHeight = 100;
        } else if (stage == 22) {
            boardWidth = 400;
            boardHeight = 300;
        } else if (stage == 23) {
            boardWidth = 50;
            boardHeight = 200;
        } else if (stage == 24) {
            boardWidth = 250;
            boardHeight = 300;
        } else if (stage == 25) {
            boardWidth = 700;
            boardHeight = 700;
        } else if (stage == 26) {
            boardWidth = 15;
            boardHeight = 100;
        } else if (stage == 27) {
            boardWidth = 250;
            boardHeight = 300;
        } else if (stage == 28) {
            boardWidth = 30;
            boardHeight = 200;
        } else if (stage == 29) {
            boardWidth = 50;
            boardHeight = 200;
        } else if (stage == 30) {
            boardWidth = 400;
            boardHeight = 700;
        } else if (stage == 31) {
            boardWidth = 800;
            boardHeight = 700;
        } else if (stage == 32) {
            boardWidth = 250;
            boardHeight = 300;
        } else if (stage == 33) {
            boardWidth = 800;
            boardHeight = 700;
        } else if (stage == 34) {
            boardWidth = 250;
            boardHeight = 350;
        } else if (stage == 35) {
            boardWidth = 1000;
            boardHeight = 800;
        } else if (stage == 36) {
            boardWidth = 1200;
            boardHeight = 1000;
        }
        
        // The player starts in the middle column at depth 5, in window row 5; on stage 0
        // boardWidth 50 gives column 25, so drawBoard shows columns 21 to 29. score restarts from
        // savedScore, which is how a game over drops the points of the failed attempt.
        playerColumn = (boardWidth / 2);
        playerRow = 5;
        facing = 0;
        rowOffset = 0;
        score = JapanLib.savedScore;
        // Slots 0 to 4 get one each of actions 40 to 44, and slots 5 to 7 random picks from 40 to
        // 43.
        for (int j = 0; j < 5; j++)
            slotSprites[j] = (j + 40);
        slotSprites[5] = randomInRange(40, 43);
        slotSprites[6] = randomInRange(40, 43);
        slotSprites[7] = randomInRange(40, 43);
    
        // After the window is filled with 0x20 cells, a shaft is carved above the player: 0x17 in
        // rows 0 to 4 is type 0x10 with shape 7 in classifyTile's table, up and down joined, and
        // 0x11 in row 5 is shape 1, joined upward only. Adding 0x1000 puts the downward pose on
        // the player's cell.
        spawnObjects(0, 0, 0, 0, 0, 0, 0);
    
        tileGrid[0][playerColumn] = 23;
        tileGrid[1][playerColumn] = 23;
        tileGrid[2][playerColumn] = 23;
        tileGrid[3][playerColumn] = 23;
        tileGrid[4][playerColumn] = 23;
        tileGrid[5][playerColumn] = 17;
        tileGrid[5][playerColumn] += 4096;
    }
    
    // ステージと深さに応じて新しい行を生成する
    private void buildLevel(int stage, int depth)
    {
        // depth is that of the new bottom row. Rows at or past boardHeight get all counts
        // 0, so they are plain undug rows. Each stage splits depth into bands. In most bands the
        // first four counts are multiples of difficulty, while the last two are fixed. With
        // difficulty 3 at depth 10 in stage 0 the call is spawnObjects(1, 12, 3, 6, 0, 0, 0).
        // stage must be 0 to 36; no other value has a case, and without a case no row is
        // added.
        if (depth < this.boardHeight)
        {
            switch (stage) {
                // Stage 0's deepest band starts at depth 60 while boardHeight is 70, so only rows
                // 60 to 69 use it.
                case 0:
                    if (depth < 20)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 1, this.difficulty * 2, 0, 0, 0);
                    else if (depth < 40)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 1, this.difficulty * 2, 0, 0, 0);
                    else if (depth < 60)
                        spawnObjects(1, 2, this.difficulty * 2, this.difficulty * 2, this.difficulty * 2, 3, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 2, this.difficulty * 2, this.difficulty * 1, 0, 6);
                    break;
                case 1:
                    if (depth < 20)
                        spawnObjects(1, this.difficulty * 5, this.difficulty * 2, this.difficulty * 2, 0, 0, 0);
                    else if (depth < 40)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 2, this.difficulty * 4, 0, 0, 0);
                    else if (depth < 70)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 2, this.difficulty * 3, this.difficulty * 2, 5, 0);
                    else
                        spawnObjects(1, this.difficulty * 1, this.difficulty * 3, this.difficulty * 3, this.difficulty * 1, 1, 10);
                    break;
                case 2:
                    if (depth < 20)
                        spawnObjects(1, this.difficulty * 5, this.difficulty * 2, this.difficulty * 3, 0, 0, 0);
                    else if (depth < 40)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 5, this.difficulty * 4, 0, 0, 0);
                    else if (depth < 70)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 3, this.difficulty * 5, this.difficulty * 1, 3, 0);
                    else if (depth < 80)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 5, this.difficulty * 5, this.difficulty * 2, 5, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 1, 15);
                    break;
                case 3:
                    if (depth < 30)
                        spawnObjects(1, this.difficulty * 6, this.difficulty * 3, this.difficulty * 3, this.difficulty * 1, 0, 0);
                    else if (depth < 90)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 5, this.difficulty * 4, this.difficulty * 1, 0, 0);
                    else if (depth < 150)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 3, this.difficulty * 6, this.difficulty * 1, 3, 0);
                    else if (depth < 180)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 5, this.difficulty * 5, this.difficulty * 3, 5, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 2, 20);
                    break;
                case 4:
                    if (depth < 30)
                        spawnObjects(1, this.difficulty * 5, this.difficulty * 2, this.difficulty * 3, this.difficulty * 1, 0, 0);
                    else if (depth < 90)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 5, this.difficulty * 4, this.difficulty * 1, 0, 0);
                    else if (depth < 160)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 5, this.difficulty * 5, this.difficulty * 2, this.difficulty * 2, 0);
                    else if (depth < 180)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 5, this.difficulty * 5, this.difficulty * 3, 5, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 2, 20);
                    break;
                case 5:
                    if (depth < 30)
                        spawnObjects(1, this.difficulty * 6, this.difficulty * 3, this.difficulty * 2, this.difficulty * 1, 0, 0);
                    else if (depth < 90)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 5, this.difficulty * 4, this.difficulty * 1, 0, 0);
                    else if (depth < 140)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 3, this.difficulty * 6, this.difficulty * 2, 3, 0);
                    else if (depth < 180)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 6, this.difficulty * 7, this.difficulty * 2, 5, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 3, this.difficulty * 2, 2, 20);
                    break;
                case 6:
                    if (depth < 30)
                        spawnObjects(1, this.difficulty * 6, this.difficulty * 3, this.difficulty * 3, this.difficulty * 1, 0, 0);
                    else if (depth < 90)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 8, this.difficulty * 4, this.difficulty * 1, 0, 0);
                    else if (depth < 150)
                        spawnObjects(1, this.difficulty * 5, this.difficulty * 3, this.difficulty * 6, this.difficulty * 2, 3, 0);
                    else if (depth < 190)
                        spawnObjects(1, this.difficulty * 9, this.difficulty * 7, this.difficulty * 7, this.difficulty * 3, 0, 0);
                    else if (depth < 210)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 6, this.difficulty * 4, this.difficulty * 2, 10, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 3, this.difficulty * 1, 2, 25);
                    break;
                // Stages 7 and 8 pass countB 0 in their first band, so those rows get 0x10 pockets
                // and 0x2F cells but no 0x30 cells.
                case 7:
                    if (depth < 50)
                        spawnObjects(1, this.difficulty * 5, 0, this.difficulty * 3, 0, 0, 0);
                    else if (depth < 100)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 8, this.difficulty * 6, this.difficulty * 4, 0, 0);
                    else if (depth < 150)
                        spawnObjects(1, this.difficulty * 5, this.difficulty * 3, this.difficulty * 6, this.difficulty * 2, 3, 0);
                    else if (depth < 240)
                        spawnObjects(1, this.difficulty * 9, this.difficulty * 8, this.difficulty * 8, this.difficulty * 3, 0, 0);
                    else if (depth < 280)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 6, this.difficulty * 4, this.difficulty * 2, 10, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 2, 25);
                    break;
                case 8:
                    if (depth < 70)
                        spawnObjects(1, this.difficulty * 5, 0, this.difficulty * 3, 0, 0, 0);
                    else if (depth < 120)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 8, this.difficulty * 6, this.difficulty * 4, 0, 0);
                    else if (depth < 240)
                        spawnObjects(1, this.difficulty * 5, this.difficulty * 3, this.difficulty * 6, this.difficulty * 2, 3, 0);
                    else if (depth < 310)
                        spawnObjects(1, this.difficulty * 9, this.difficulty * 7, this.difficulty * 8, this.difficulty * 3, 0, 0);
                    else if (depth < 370)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 6, this.difficulty * 4, this.difficulty * 2, 10, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 3, this.difficulty * 2, 2, 25);
                    break;
                case 9:
                    if (depth < 40)
                        spawnObjects(1, this.difficulty * 5, this.difficulty * 2, this.difficulty * 5, this.difficulty * 1, 0, 0);
                    else if (depth < 70)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 8, this.difficulty * 8, this.difficulty * 4, 0, 0);
                    else if (depth < 90)
                        spawnObjects(1, this.difficulty * 5, this.difficulty * 8, this.difficulty * 6, this.difficulty * 2, 3, 0);
                    else if (depth < 130)
                        spawnObjects(1, this.difficulty * 9, this.difficulty * 7, this.difficulty * 7, this.difficulty * 3, 0, 0);
                    else if (depth < 170)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 6, this.difficulty * 4, this.difficulty * 2, 20, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 2, 25);
                    break;
                case 10:
                    if (depth < 40)
                        spawnObjects(1, this.difficulty * 5, this.difficulty * 2, this.difficulty * 5, this.difficulty * 1, 0, 0);
                    else if (depth < 70)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 8, this.difficulty * 7, this.difficulty * 4, 0, 0);
                    else if (depth < 110)
                        spawnObjects(1, this.difficulty * 5, this.difficulty * 8, this.difficulty * 6, this.difficulty * 2, 3, 0);
                    else if (depth < 230)
                        spawnObjects(1, this.difficulty * 9, this.difficulty * 8, this.difficulty * 8, this.difficulty * 3, 0, 0);
                    else if (depth < 370)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 6, this.difficulty * 4, this.difficulty * 2, 20, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 2, 30);
                    break;
                case 11:
                    if (depth < 50)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 2, this.difficulty * 7, this.difficulty * 1, 0, 0);
                    else if (depth < 120)
                        spawnObjects(1, this.difficulty * 7, this.difficulty * 8, this.difficulty * 8, this.difficulty * 4, 0, 0);
                    else if (depth < 180)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 8, this.difficulty * 8, this.difficulty * 8, 0, 0);
                    else if (depth < 320)
                        spawnObjects(1, this.difficulty * 5, this.difficulty * 12, this.difficulty * 6, this.difficulty * 2, 3, 0);
                    else if (depth < 410)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 5, this.difficulty * 3, this.difficulty * 3, 0, 0);
                    else if (depth < 500)
                        spawnObjects(1, this.difficulty * 8, this.difficulty * 8, this.difficulty * 4, this.difficulty * 2, 0, 0);
                    else if (depth < 550)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 6, this.difficulty * 4, this.difficulty * 2, 20, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 2, 20);
                    break;
                case 12:
                    if (depth < 80)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 2, this.difficulty * 8, this.difficulty * 1, 0, 0);
                    else if (depth < 150)
                        spawnObjects(1, this.difficulty * 8, this.difficulty * 8, this.difficulty * 7, this.difficulty * 4, 0, 0);
                    else if (depth < 200)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 8, this.difficulty * 10, this.difficulty * 8, 0, 0);
                    else if (depth < 300)
                        spawnObjects(1, this.difficulty * 5, this.difficulty * 12, this.difficulty * 6, this.difficulty * 2, 0, 0);
                    else if (depth < 350)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 5, this.difficulty * 3, this.difficulty * 3, 0, 0);
                    else if (depth < 430)
                        spawnObjects(1, this.difficulty * 8, this.difficulty * 8, this.difficulty * 4, this.difficulty * 2, 0, 0);
                    else if (depth < 470)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 6, this.difficulty * 4, this.difficulty * 2, 10, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 0, 25);
                    break;
                // Stage 13 opens with only countA and countD, so its first 80 rows hold 0x10
                // pockets and 0x4F cells besides plain ones.
                case 13:
                    if (depth < 80)
                        spawnObjects(1, this.difficulty * 1, 0, 0, this.difficulty * 1, 0, 0);
                    else if (depth < 250)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 8, this.difficulty * 8, this.difficulty * 1, 0, 0);
                    else if (depth < 270)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 6, this.difficulty * 4, this.difficulty * 2, 10, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 0, 25);
                    break;
                case 14:
                    if (depth < 70)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 2, this.difficulty * 1, this.difficulty * 1, 0, 0);
                    else if (depth < 150)
                        spawnObjects(1, this.difficulty * 8, this.difficulty * 8, this.difficulty * 5, this.difficulty * 4, 0, 0);
                    else if (depth < 200)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 8, this.difficulty * 10, this.difficulty * 3, 0, 0);
                    else if (depth < 280)
                        spawnObjects(1, this.difficulty * 5, this.difficulty * 12, this.difficulty * 10, this.difficulty * 2, 0, 0);
                    else if (depth < 350)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 5, this.difficulty * 3, this.difficulty * 3, 0, 0);
                    else if (depth < 430)
                        spawnObjects(1, this.difficulty * 8, this.difficulty * 8, this.difficulty * 10, this.difficulty * 2, 0, 0);
                    else if (depth < 570)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 6, this.difficulty * 4, this.difficulty * 2, 10, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 0, 25);
                    break;
                case 15:
                    if (depth < 50)
                        spawnObjects(1, this.difficulty * 1, 0, this.difficulty * 1, this.difficulty * 1, 0, 0);
                    else if (depth < 350)
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 5, this.difficulty * 8, this.difficulty * 1, 0, 0);
                    else if (depth < 370)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 6, this.difficulty * 4, this.difficulty * 2, 10, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 0, 20);
                    break;
                case 16:
                    if (depth < 80)
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 2, this.difficulty * 8, this.difficulty * 1, 0, 0);
                    else if (depth < 150)
                        spawnObjects(1, this.difficulty * 7, this.difficulty * 12, this.difficulty * 8, this.difficulty * 4, 0, 0);
                    else if (depth < 210)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 15, this.difficulty * 10, this.difficulty * 8, 0, 0);
                    else if (depth < 280)
                        spawnObjects(1, this.difficulty * 5, this.difficulty * 20, this.difficulty * 15, this.difficulty * 2, 0, 0);
                    else if (depth < 350)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 5, this.difficulty * 8, this.difficulty * 3, 0, 0);
                    else if (depth < 430)
                        spawnObjects(1, this.difficulty * 8, this.difficulty * 10, this.difficulty * 14, this.difficulty * 2, 0, 0);
                    else if (depth < 470)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 6, this.difficulty * 4, this.difficulty * 2, 10, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 0, 30);
                    break;
                case 17:
                    if (depth < 50)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 2, this.difficulty * 8, this.difficulty * 1, 0, 0);
                    else if (depth < 150)
                        spawnObjects(1, this.difficulty * 8, this.difficulty * 15, this.difficulty * 8, this.difficulty * 4, 0, 0);
                    else if (depth < 200)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 20, this.difficulty * 10, this.difficulty * 8, 0, 0);
                    else if (depth < 300)
                        spawnObjects(1, this.difficulty * 10, this.difficulty * 30, this.difficulty * 15, this.difficulty * 4, 0, 0);
                    else if (depth < 440)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 5, this.difficulty * 8, this.difficulty * 3, 0, 0);
                    else if (depth < 530)
                        spawnObjects(1, this.difficulty * 8, this.difficulty * 10, this.difficulty * 14, this.difficulty * 2, 0, 0);
                    else if (depth < 570)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 6, this.difficulty * 4, this.difficulty * 2, 20, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 0, 35);
                    break;
                case 18:
                    if (depth < 80)
                        spawnObjects(1, this.difficulty * 1, 0, 0, this.difficulty * 1, 0, 0);
                    else if (depth < 300)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 8, this.difficulty * 10, this.difficulty * 1, 0, 0);
                    else if (depth < 360)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 6, this.difficulty * 3, this.difficulty * 2, 10, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 3, this.difficulty * 2, 0, 25);
                    break;
                case 19:
                    if (depth < 50)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 2, this.difficulty * 7, this.difficulty * 1, 0, 0);
                    else if (depth < 150)
                        spawnObjects(1, this.difficulty * 8, this.difficulty * 10, this.difficulty * 8, this.difficulty * 4, 0, 0);
                    else if (depth < 200)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 20, this.difficulty * 10, this.difficulty * 8, 0, 0);
                    else if (depth < 280)
                        spawnObjects(1, this.difficulty * 10, this.difficulty * 30, this.difficulty * 15, this.difficulty * 4, 0, 0);
                    else if (depth < 440)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 5, this.difficulty * 8, this.difficulty * 3, 0, 0);
                    else if (depth < 470)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 6, this.difficulty * 4, this.difficulty * 2, 20, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 0, 35);
                    break;
                case 20:
                    if (depth < 20)
                        spawnObjects(1, this.difficulty * 1, 0, 0, this.difficulty * 1, 0, 0);
                    else if (depth < 50)
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 4, this.difficulty * 5, this.difficulty * 1, 0, 0);
                    else if (depth < 80)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 10, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 2, this.difficulty * 4, this.difficulty * 2, 2, 25);
                    break;
                // Stage 21 is 20 columns wide. Its last band passes fixed counts, so difficulty
                // only changes the countA pockets there, and countF 10 covers 2 * 10 - 1 = 19
                // columns, from 1 to 19 around the middle column 10.
                case 21:
                    if (depth < 20)
                        spawnObjects(1, this.difficulty * 1, 0, 0, this.difficulty * 1, 0, 0);
                    else if (depth < 60)
                        spawnObjects(1, this.difficulty * 1, this.difficulty * 2, this.difficulty * 1, this.difficulty * 1, 0, 0);
                    else if (depth < 80)
                        spawnObjects(1, this.difficulty * 1, this.difficulty * 2, this.difficulty * 2, this.difficulty * 2, 10, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, 0, 0, 0, 2, 10);
                    break;
                case 22:
                    if (depth < 50)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 2, this.difficulty * 8, this.difficulty * 1, 0, 0);
                    else if (depth < 160)
                        spawnObjects(1, this.difficulty * 8, this.difficulty * 10, this.difficulty * 8, this.difficulty * 4, 0, 0);
                    else if (depth < 200)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 20, this.difficulty * 10, this.difficulty * 8, 0, 0);
                    else if (depth < 260)
                        spawnObjects(1, this.difficulty * 10, this.difficulty * 30, this.difficulty * 15, this.difficulty * 4, 0, 0);
                    else if (depth < 270)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 6, this.difficulty * 4, this.difficulty * 2, 20, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 0, 35);
                    break;
                case 23:
                    if (depth < 20)
                        spawnObjects(1, this.difficulty * 1, 0, 0, this.difficulty * 1, 0, 0);
                    else if (depth < 150)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 5, this.difficulty * 5, this.difficulty * 1, 0, 0);
                    else if (depth < 180)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 10, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 2, this.difficulty * 4, this.difficulty * 2, 2, 25);
                    break;
                case 24:
                    if (depth < 20)
                        spawnObjects(1, this.difficulty * 1, 0, 0, this.difficulty * 1, 0, 0);
                    else if (depth < 250)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 10, this.difficulty * 15, this.difficulty * 7, 0, 0);
                    else if (depth < 280)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 20, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 2, this.difficulty * 4, this.difficulty * 2, 2, 35);
                    break;
                case 25:
                    if (depth < 50)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 10, this.difficulty * 7, this.difficulty * 1, 0, 0);
                    else if (depth < 150)
                        spawnObjects(1, this.difficulty * 7, this.difficulty * 15, this.difficulty * 8, this.difficulty * 4, 0, 0);
                    else if (depth < 210)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 20, this.difficulty * 15, this.difficulty * 8, 10, 0);
                    else if (depth < 280)
                        spawnObjects(1, this.difficulty * 10, this.difficulty * 30, this.difficulty * 15, this.difficulty * 4, 0, 0);
                    else if (depth < 540)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 5, this.difficulty * 8, this.difficulty * 3, 0, 0);
                    else if (depth < 630)
                        spawnObjects(1, this.difficulty * 8, this.difficulty * 10, this.difficulty * 14, this.difficulty * 2, 0, 0);
                    else if (depth < 670)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 6, this.difficulty * 4, this.difficulty * 2, 50, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 0, 40);
                    break;
                // Stage 26 is 15 columns wide, so its last band's countF 10 would reach from 7 - 9
                // = -2 to 7 + 9 = 16 and is cut to columns 0 to 14, every cell of the row whose
                // low byte is still 0x20.
                case 26:
                    if (depth < 50)
                        spawnObjects(1, this.difficulty * 1, 0, 0, this.difficulty * 1, 0, 0);
                    else if (depth < 80)
                        spawnObjects(1, this.difficulty * 1, this.difficulty * 2, this.difficulty * 1, this.difficulty * 1, 2, 0);
                    else if (depth < 90)
                        spawnObjects(1, this.difficulty * 1, this.difficulty * 2, this.difficulty * 2, this.difficulty * 2, 10, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, 0, 0, 0, 2, 10);
                    break;
                case 27:
                    if (depth < 20)
                        spawnObjects(1, this.difficulty * 1, 0, 0, this.difficulty * 1, 0, 0);
                    else if (depth < 260)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 10, this.difficulty * 15, this.difficulty * 8, 0, 0);
                    else if (depth < 280)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 20, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 2, this.difficulty * 4, this.difficulty * 2, 2, 35);
                    break;
                case 28:
                    if (depth < 20)
                        spawnObjects(1, this.difficulty * 1, 0, 0, this.difficulty * 1, 0, 0);
                    else if (depth < 120)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 3, this.difficulty * 4, this.difficulty * 1, 0, 0);
                    else if (depth < 180)
                        spawnObjects(1, this.difficulty * 1, this.difficulty * 3, this.difficulty * 3, this.difficulty * 2, 10, 0);
                    else
                        spawnObjects(1, this.difficulty * 1, this.difficulty * 1, this.difficulty * 1, this.difficulty * 2, 2, 25);
                    break;
                case 29:
                    if (depth < 20)
                        spawnObjects(1, this.difficulty * 1, 0, 0, this.difficulty * 1, 0, 0);
                    else if (depth < 110)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 5, this.difficulty * 5, this.difficulty * 1, 0, 0);
                    else if (depth < 180)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 10, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 2, this.difficulty * 4, this.difficulty * 2, 2, 25);
                    break;
                // In stage 30 the band from depth 620 to 669 passes countF 1, which tries only the
                // middle column, 200.
                case 30:
                    if (depth < 50)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 2, this.difficulty * 8, this.difficulty * 1, 0, 0);
                    else if (depth < 120)
                        spawnObjects(1, this.difficulty * 8, this.difficulty * 12, this.difficulty * 8, this.difficulty * 4, 0, 0);
                    else if (depth < 200)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 20, this.difficulty * 10, this.difficulty * 8, 0, 0);
                    else if (depth < 400)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 15, this.difficulty * 15, this.difficulty * 8, 5, 0);
                    else if (depth < 620)
                        spawnObjects(1, this.difficulty * 10, this.difficulty * 30, this.difficulty * 15, this.difficulty * 4, 0, 0);
                    else if (depth < 670)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 8, this.difficulty * 4, this.difficulty * 2, 30, 1);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 2, 35);
                    break;
                case 31:
                    if (depth < 50)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 15, this.difficulty * 8, this.difficulty * 1, 0, 0);
                    else if (depth < 150)
                        spawnObjects(1, this.difficulty * 8, this.difficulty * 15, this.difficulty * 8, this.difficulty * 4, 0, 0);
                    else if (depth < 200)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 20, this.difficulty * 15, this.difficulty * 8, 10, 0);
                    else if (depth < 280)
                        spawnObjects(1, this.difficulty * 10, this.difficulty * 30, this.difficulty * 15, this.difficulty * 4, 0, 0);
                    else if (depth < 590)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 8, this.difficulty * 8, this.difficulty * 3, 10, 0);
                    else if (depth < 650)
                        spawnObjects(1, this.difficulty * 8, this.difficulty * 15, this.difficulty * 14, this.difficulty * 2, 0, 0);
                    else if (depth < 670)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 6, this.difficulty * 4, this.difficulty * 2, 50, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 0, 70);
                    break;
                case 32:
                    if (depth < 20)
                        spawnObjects(1, this.difficulty * 1, 0, this.difficulty * 3, this.difficulty * 1, 0, 0);
                    else if (depth < 250)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 15, this.difficulty * 15, this.difficulty * 8, 5, 0);
                    else if (depth < 280)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 8, this.difficulty * 4, this.difficulty * 2, 10, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 2, this.difficulty * 4, this.difficulty * 2, 2, 30);
                    break;
                case 33:
                    if (depth < 50)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 10, this.difficulty * 8, this.difficulty * 1, 0, 0);
                    else if (depth < 150)
                        spawnObjects(1, this.difficulty * 8, this.difficulty * 15, this.difficulty * 8, this.difficulty * 4, 0, 0);
                    else if (depth < 200)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 20, this.difficulty * 15, this.difficulty * 8, 10, 0);
                    else if (depth < 270)
                        spawnObjects(1, this.difficulty * 10, this.difficulty * 30, this.difficulty * 15, this.difficulty * 4, 0, 0);
                    else if (depth < 540)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 8, this.difficulty * 8, this.difficulty * 3, 10, 0);
                    else if (depth < 630)
                        spawnObjects(1, this.difficulty * 8, this.difficulty * 15, this.difficulty * 14, this.difficulty * 2, 0, 0);
                    else if (depth < 670)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 6, this.difficulty * 4, this.difficulty * 2, 50, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 0, 70);
                    break;
                case 34:
                    if (depth < 20)
                        spawnObjects(1, this.difficulty * 1, this.difficulty * 5, 0, this.difficulty * 1, 0, 0);
                    else if (depth < 260)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 15, this.difficulty * 15, this.difficulty * 8, 0, 0);
                    else if (depth < 300)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 13, this.difficulty * 4, this.difficulty * 2, 20, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 5, this.difficulty * 4, this.difficulty * 2, 2, 35);
                    break;
                // In stage 35 the band from depth 270 to 539 passes countC difficulty * 75, which
                // at difficulty 5 is 375 attempts across 1000 columns.
                case 35:
                    if (depth < 50)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 10, this.difficulty * 8, this.difficulty * 1, 0, 0);
                    else if (depth < 150)
                        spawnObjects(1, this.difficulty * 8, this.difficulty * 25, this.difficulty * 13, this.difficulty * 4, 0, 0);
                    else if (depth < 200)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 30, this.difficulty * 15, this.difficulty * 8, 10, 0);
                    else if (depth < 270)
                        spawnObjects(1, this.difficulty * 10, this.difficulty * 40, this.difficulty * 20, this.difficulty * 4, 0, 0);
                    else if (depth < 540)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 8, this.difficulty * 75, this.difficulty * 3, 10, 0);
                    else if (depth < 730)
                        spawnObjects(1, this.difficulty * 8, this.difficulty * 30, this.difficulty * 14, this.difficulty * 2, 0, 0);
                    else if (depth < 770)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 6, this.difficulty * 4, this.difficulty * 2, 50, 0);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 3, this.difficulty * 4, this.difficulty * 2, 0, 70);
                    break;
                // Stage 36 is the largest board at 1200 by 1000; its last band, from depth 970,
                // passes countF 150, a run of 299 columns from 451 to 749 around the middle column
                // 600.
                case 36:
                    if (depth < 50)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 15, this.difficulty * 8, this.difficulty * 1, 0, 0);
                    else if (depth < 150)
                        spawnObjects(1, this.difficulty * 8, this.difficulty * 25, this.difficulty * 8, this.difficulty * 4, 0, 0);
                    else if (depth < 200)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 30, this.difficulty * 15, this.difficulty * 8, 10, 0);
                    else if (depth < 280)
                        spawnObjects(1, this.difficulty * 10, this.difficulty * 40, this.difficulty * 15, this.difficulty * 4, 0, 0);
                    else if (depth < 560)
                        spawnObjects(1, this.difficulty * 4, this.difficulty * 50, this.difficulty * 8, this.difficulty * 3, 10, 0);
                    else if (depth < 630)
                        spawnObjects(1, this.difficulty * 8, this.difficulty * 30, this.difficulty * 14, this.difficulty * 2, 0, 0);
                    else if (depth < 670)
                        spawnObjects(1, this.difficulty * 3, this.difficulty * 15, this.difficulty * 4, this.difficulty * 2, 50, 0);
                    else if (depth < 700)
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 5, this.difficulty * 4, this.difficulty * 2, 10, 50);
                    else if (depth < 970)
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 10, this.difficulty * 4, this.difficulty * 2, 10, 5);
                    else
                        spawnObjects(1, this.difficulty * 2, this.difficulty * 5, this.difficulty * 4, this.difficulty * 2, 0, 150);
                    break;
            }
        }
        else
            spawnObjects(1, 0, 0, 0, 0, 0, 0);
    }
    
    /**
     * drawScore draws score as nine digits in a column from (x, y) downward, using 18-pixel glyphs
     * from the sheet strip at y 331 to 349, where digit d starts at x 1 + 19d. Leading zeros in
     * the first eight places use the blank glyph at x 191, the cell after 9, and the last place is
     * always drawn, so 0 shows as a single 0. Score 1234 gives 000001234, drawn as five blanks and
     * then 1, 2, 3, 4; places above nine digits are dropped.
     */
    private void drawScore(int score, int x, int y)
    {
        int numDigits = 9;
        int divisor = 10;
        int indexOffset = 8;
    
        int num = score;
        int[] digits = new int[numDigits];
        int[] visible = new int[numDigits];
        for (int i = 0; i < numDigits; i++) {
            digits[(numDigits - 1 - i)] = (num % divisor);
            num /= divisor;
        }
    
        // hasNonZero turns on at the first non-zero digit, after which zeros are drawn as digits,
        // so 1020 keeps its inner 0.
        boolean hasNonZero = false;
        for (int i = 0; i < indexOffset; i++)
        {
            if (digits[i] == 0)
            {
                if (hasNonZero) {
                    visible[i] = 1;
                } else {
                    visible[i] = 0;
                }
            }
            else
            {
                visible[i] = 1;
                hasNonZero = true;
            }
        }
        visible[(numDigits - 1)] = 1;
    
        int index = 0;
        for (; index < numDigits; index++)
        {
            Rect drawRect1 = null;
            if (visible[index] == 1) {
                drawRect1 = new Rect(1 + digits[index] * 19, 331, 19 + digits[index] * 19, 349);
            } else {
                drawRect1 = new Rect(191, 331, 209, 349);
            }
            // Each place lands 19 pixels below the previous one, so the nine places span y to y +
            // 170.
            Rect drawRect2 = new Rect(x, index * 19 + y, x + 18, index * 19 + 18 + y);
            backCanvas.drawBitmap(spriteSheet, drawRect1, drawRect2, null);
        }
        needsRedraw = 1;
    }
    
    /**
     * updateTileGroup refreshes shapes around a cell just given type 0x10 and spreads type 0x30.
     * If the cell's low byte is 0x20, 0x2F or 0x4F it changes nothing and returns 0. Otherwise it
     * notes whether any side neighbour has type 0x30, reclassifies the four neighbours and the
     * cell itself, and gives each one classifyTile accepts its new shape with type 0x30 if that
     * flag is set or 0x10 if not, keeping overlay and pose; it then returns 1.
     */
    private int updateTileGroup(int col, int row)
    {
        int nextToSpreading = 0;
        int dug = 1;
    
        if (((this.tileGrid[row][col] & 0xFF) == 32) || ((this.tileGrid[row][col] & 0xFF) == 79) || ((this.tileGrid[row][col] & 0xFF) == 47))
        {
            dug = 0;
        }
        else
        {
            if ((row - 1 >= 0) && ((this.tileGrid[(row - 1)][col] & 0xF0) == 48)) {
                nextToSpreading = 1;
            }
            if ((row + 1 <= this.boardHeight) && ((this.tileGrid[(row + 1)][col] & 0xF0) == 48)) {
                nextToSpreading = 1;
            }
            if ((col - 1 >= 0) && ((this.tileGrid[row][(col - 1)] & 0xF0) == 48)) {
                nextToSpreading = 1;
            }
            if ((col + 1 <= this.boardWidth) && ((this.tileGrid[row][(col + 1)] & 0xF0) == 48)) {
                nextToSpreading = 1;
            }
            // For example, opening a cell whose right neighbour is 0x30 sets the flag, so the cell
            // and every open neighbour, that 0x30 one included, come out as type 0x30; with no
            // 0x30 beside it they all come out 0x10. A closed neighbour keeps its value because
            // classifyTile returns -1 for it.
            if (row - 1 >= 0)
            {
                int result = classifyTile(col, row - 1);
                if (result >= 0) {
                    if (nextToSpreading == 1) {
                        this.tileGrid[(row - 1)][col] = (result + ((this.tileGrid[(row - 1)][col] & 0xFF00) + 48));
                    } else {
                        this.tileGrid[(row - 1)][col] = (result + ((this.tileGrid[(row - 1)][col] & 0xFF00) + 16));
                    }
                }
            }
            if (row + 1 <= this.boardHeight)
            {
                int result = classifyTile(col, row + 1);
                if (result >= 0) {
                    if (nextToSpreading == 1) {
                        this.tileGrid[(row + 1)][col] = (result + ((this.tileGrid[(row + 1)][col] & 0xFF00) + 48));
                    } else {
                        this.tileGrid[(row + 1)][col] = (result + ((this.tileGrid[(row + 1)][col] & 0xFF00) + 16));
                    }
                }
            }
            if (col - 1 >= 0)
            {
                int result = classifyTile(col - 1, row);
                if (result >= 0) {
                    if (nextToSpreading == 1) {
                        this.tileGrid[row][(col - 1)] = (result + ((this.tileGrid[row][(col - 1)] & 0xFF00) + 48));
                    } else {
                        this.tileGrid[row][(col - 1)] = (result + ((this.tileGrid[row][(col - 1)] & 0xFF00) + 16));
                    }
                }
            }
            if (col + 1 <= this.boardWidth)
            {
                int result = classifyTile(col + 1, row);
                if (result >= 0) {
                    if (nextToSpreading == 1) {
                        this.tileGrid[row][(col + 1)] = (result + ((this.tileGrid[row][(col + 1)] & 0xFF00) + 48));
                    } else {
                        this.tileGrid[row][(col + 1)] = (result + ((this.tileGrid[row][(col + 1)] & 0xFF00) + 16));
                    }
                }
            }
    
            int result = classifyTile(col, row);
            if (result >= 0) {
                if (nextToSpreading == 1) {
                    this.tileGrid[row][col] = (result + ((this.tileGrid[row][col] & 0xFF00) + 48));
                } else {
                    this.tileGrid[row][col] = (result + ((this.tileGrid[row][col] & 0xFF00) + 16));
                }
            }
        }
        return dug;
    }
    
    /**
     * drawSteps draws like drawScore with four places, so values above 9999 lose their leading
     * digits. Its callers pass playerRow * 6, so the starting playerRow 5 shows blank, blank, 3,
     * 0.
     */
    private void drawSteps(int steps, int x, int y)
    {
        int numDigits = 4;
        int divisor = 10;
        int indexOffset = 3;
    
        int num = steps;
        int[] digits = new int[numDigits];
        int[] visible = new int[numDigits];
        for (int i = 0; i < numDigits; i++) {
            digits[(numDigits - 1 - i)] = (num % divisor);
            num /= divisor;
        }
    
        boolean hasNonZero = false;
        for (int i = 0; i < indexOffset; i++)
        {
            if (digits[i] == 0)
            {
                if (hasNonZero) {
                    visible[i] = 1;
                } else {
                    visible[i] = 0;
                }
            }
            else
            {
                visible[i] = 1;
                hasNonZero = true;
            }
        }
        visible[(numDigits - 1)] = 1;
    
        int iy = 0;
        Rect drawRect1 = null;
        Rect drawRect2 = null;
        for (; iy < numDigits; iy++)
        {
            if (visible[iy] == 1) {
                drawRect1 = new Rect(1 + digits[iy] * 19, 331, 19 + digits[iy] * 19, 349);
            } else {
                drawRect1 = new Rect(191, 331, 209, 349);
            }
            drawRect2 = new Rect(x, iy * 19 + y, x + 18, iy * 19 + 18 + y);
            backCanvas.drawBitmap(spriteSheet, drawRect1, drawRect2, null);
        }
        needsRedraw = 1;
    }
    
    /**
     * classifyTile returns -1 for a cell whose low byte is 0x20, 0x2F or 0x4F, and otherwise a
     * shape from which side neighbours have type 0x10 or 0x30. The codes follow a lookup order,
     * not bit flags: 0 none, 1 up, 2 left, 3 right, 4 down, 5 up-left, 6 up-right, 7 up-down, 8
     * left-right, 9 down-left, 10 down-right, 11 all but down, 12 all but right, 13 all but left,
     * 14 all but up, 15 all four.
     */
    private int classifyTile(int col, int row)
    {
        int result = -1;
        int[] connections = new int[4];
    
        if (((this.tileGrid[row][col] & 0xFF) == 32) || ((this.tileGrid[row][col] & 0xFF) == 79) || ((this.tileGrid[row][col] & 0xFF) == 47))
        {
            result = -1;
        }
        else
        {
            // 0: 上, 1: 下, 2: 右, 3: 左
            connections[0] = ((row - 1 >= 0) && (((this.tileGrid[(row - 1)][col] & 0xF0) == 16) || ((this.tileGrid[(row - 1)][col] & 0xF0) == 48))) ? 1 : 0;
            connections[1] = ((row + 1 <= this.boardHeight) && (((this.tileGrid[(row + 1)][col] & 0xF0) == 16) || ((this.tileGrid[(row + 1)][col] & 0xF0) == 48))) ? 1 : 0;
            connections[2] = ((col + 1 < this.boardWidth) && (((this.tileGrid[row][(col + 1)] & 0xF0) == 16) || ((this.tileGrid[row][(col + 1)] & 0xF0) == 48))) ? 1 : 0;
            connections[3] = ((col - 1 >= 0) && (((this.tileGrid[row][(col - 1)] & 0xF0) == 16) || ((this.tileGrid[row][(col - 1)] & 0xF0) == 48))) ? 1 : 0;
    
            result = 0;
            if ((connections[0] == 1) || (connections[1] == 1) || (connections[2] == 1) || (connections[3] == 1)) {
                if ((connections[0] == 1) && (connections[1] == 0) && (connections[2] == 0) && (connections[3] == 0)) {
                    result = 1;
                } else if ((connections[0] == 0) && (connections[1] == 0) && (connections[2] == 0) && (connections[3] == 1)) {
                    result = 2;
                } else if ((connections[0] == 0) && (connections[1] == 0) && (connections[2] == 1) && (connections[3] == 0)) {
                    result = 3;
                } else if ((connections[0] == 0) && (connections[1] == 1) && (connections[2] == 0) && (connections[3] == 0)) {
                    result = 4;
                } else if ((connections[0] == 1) && (connections[1] == 0) && (connections[2] == 0) && (connections[3] == 1)) {
                    result = 5;
                } else if ((connections[0] == 1) && (connections[1] == 0) && (connections[2] == 1) && (connections[3] == 0)) {
                    result = 6;
                } else if ((connections[0] == 1) && (connections[1] == 1) && (connections[2] == 0) && (connections[3] == 0)) {
                    result = 7;
                } else if ((connections[0] == 0) && (connections[1] == 0) && (connections[2] == 1) && (connections[3] == 1)) {
                    result = 8;
                } else if ((connections[0] == 0) && (connections[1] == 1) && (connections[2] == 0) && (connections[3] == 1)) {
                    result = 9;
                } else if ((connections[0] == 0) && (connections[1] == 1) && (connections[2] == 1) && (connections[3] == 0)) {
                    result = 10;
                } else if ((connections[0] == 1) && (connections[1] == 0) && (connections[2] == 1) && (connections[3] == 1)) {
                    result = 11;
                } else if ((connections[0] == 1) && (connections[1] == 1) && (connections[2] == 0) && (connections[3] == 1)) {
                    result = 12;
                } else if ((connections[0] == 1) && (connections[1] == 1) && (connections[2] == 1) && (connections[3] == 0)) {
                    result = 13;
                } else if ((connections[0] == 0) && (connections[1] == 1) && (connections[2] == 1) && (connections[3] == 1)) {
                    result = 14;
                } else if ((connections[0] == 1) && (connections[1] == 1) && (connections[2] == 1) && (connections[3] == 1)) {
                    result = 15;
                }
            }
        }
        return result;
    }
    
    /**
     * Draws the 9 x 9 view into backCanvas. It covers columns centerX - 4 to centerX + 4 and
     * window rows 1 to 9, so a player on row 5 sits in the middle cell (4, 4). Row 0 is never
     * drawn. phase is the blink phase: it picks between the two 0x30 frames and is added to
     * every pose sprite index. Each cell is layered as base type, then shape, then overlay, then
     * pose. Columns outside the board and rows deeper than boardHeight are drawn as sprite 3, the
     * same sprite as 79 cells.
     */
    private void drawBoard(int centerX, int phase)
    {
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                // playerRow - 4 + y is the depth of window row y + 1. With playerRow 68 and
                // boardHeight 70, y 7 gives 71, so the bottom two rows of the view are drawn as
                // sprite 3.
                if ((centerX - 4 + x >= 0) && (centerX - 4 + x < this.boardWidth) && (this.playerRow - 4 + y <= this.boardHeight))
                {
                    if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF0) == 16) {
                        drawSprite(0, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF0) == 32) {
                        drawSprite(1, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF0) == 48) {
                        if (phase == 0) {
                            drawSprite(2, x, y);
                        } else {
                            drawSprite(46, x, y);
                        }
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xFF) == 79) {
                        drawSprite(3, x, y);
                    }
                    // Shape 0 gets sprite 8 except on type 0x20 cells, whose plain value has shape
                    // digit 0. Shape 15 has no sprite of its own, so a 0x2F cell gets sprite 35
                    // from the last test and a 0x4F cell no shape sprite.
                    if (((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF) == 0) && ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF0) != 32)) {
                        drawSprite(8, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF) == 1) {
                        drawSprite(9, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF) == 2) {
                        drawSprite(10, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF) == 3) {
                        drawSprite(11, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF) == 4) {
                        drawSprite(16, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF) == 5) {
                        drawSprite(17, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF) == 6) {
                        drawSprite(18, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF) == 7) {
                        drawSprite(19, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF) == 8) {
                        drawSprite(24, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF) == 9) {
                        drawSprite(25, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF) == 10) {
                        drawSprite(26, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF) == 11) {
                        drawSprite(27, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF) == 12) {
                        drawSprite(32, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF) == 13) {
                        drawSprite(33, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF) == 14) {
                        drawSprite(34, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xFF) == 47) {
                        drawSprite(35, x, y);
                    }
                    // Overlays 0x100 to 0x400 map to sprites 28 to 31, 0x500 to sprite 36 and
                    // 0x600 to sprite 37.
                    if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF00) == 256) {
                        drawSprite(28, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF00) == 512) {
                        drawSprite(29, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF00) == 768) {
                        drawSprite(30, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF00) == 1024) {
                        drawSprite(31, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF00) == 1280) {
                        drawSprite(36, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF00) == 1536) {
                        drawSprite(37, x, y);
                    }
                    // Pose sprites come in pairs chosen by phase: 0x1000 uses 4 or 5, 0x3000 6 or
                    // 7, 0x5000 12 or 13, 0x7000 14 or 15, 0x9000 20 or 21 and 0xB000 22 or 23.
                    if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF000) == 4096) {
                        drawSprite(phase + 4, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF000) == 12288) {
                        drawSprite(phase + 6, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF000) == 20480) {
                        drawSprite(phase + 12, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF000) == 28672) {
                        drawSprite(phase + 14, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF000) == 36864) {
                        drawSprite(phase + 20, x, y);
                    } else if ((this.tileGrid[(y + 1)][(centerX - 4 + x)] & 0xF000) == 45056) {
                        drawSprite(phase + 22, x, y);
                    }
                }
                else {
                    drawSprite(3, x, y);
                }
            }
        }
    }
    
    /**
     * The constructor fixes tileGrid at 10 by 1024 and the eight slots, seeds placeholder sizes
     * and the density scale, and registers the view as its own surface callback, through which
     * surfaceCreated starts the game thread. No bitmaps are loaded here; that waits for the first
     * pass of run.
     */
    public CandyBoardView(Context context)
    {
        super(context);
        tileGrid = new int[10][1024];
        slotSprites = new int[8];
        messageTimer = 0;
        messageLine1 = " ";
        messageLine2 = " ";
        loadState = 0;
        viewWidth = 200;
        viewHeight = 200;
        density = context.getResources().getDisplayMetrics().density;
        displayScale = density;
        dragActive = 0;
        dragMoved = 0;
        surfaceHolder = getHolder();              // Get Surface holder
        surfaceHolder.addCallback(this);          // Set a callback
        surfaceHolder.setFixedSize(getWidth(), getHeight());
    }
    
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * onTouchEvent runs on the UI thread and only records the latest point and raw action for
     * handleDrag on the game thread. Any first or extra finger down also hides JapanLib.hintView
     * if it is visible and shows JapanLib.controlsView. Returning true claims the gesture, so the
     * moves and the up that follow keep reaching this view.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent e)
    {
        touchX = (int)e.getX();
        touchY = (int)e.getY();
        lastAction = e.getAction();
    
        switch (e.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (JapanLib.hintView.getVisibility() == View.VISIBLE)
                    JapanLib.hintView.setVisibility(View.INVISIBLE);
                JapanLib.controlsView.setVisibility(View.VISIBLE);
        }
        return true;
    }
    
    /**
     * run is the game thread's loop. Its first pass loads and sets up everything, then posts
     * StartTask on uiHandler after five seconds; later passes convert the stored touch and call
     * updateGame unless JapanLib.paused is set. The loop ends once JapanLib.stopRequested is true
     * or gameThread is null.
     */
    @Override
    public final void run()
    {
        while ((gameThread != null) && (JapanLib.stopRequested == false))
        {
            if (this.loadState == 0)
            {
                this.running = 1;
                this.lastAction = -999;
                this.lastDragX = 0;
                this.lastDragY = 0;
                this.dragActive = 0;
                this.dragMoved = 0;
                // levelBitmap and backCanvas are created only when missing, so an existing board
                // bitmap is kept.
                if (this.levelBitmap == null)
                {
                    this.levelBitmap = Bitmap.createBitmap(519, 424, Bitmap.Config.RGB_565);
                    this.backCanvas = new Canvas(this.levelBitmap);
                    this.backCanvas.setBitmap(this.levelBitmap);
                    this.backCanvas.drawColor(Color.WHITE);
                }
                JapanLib.progressBar.incrementProgressBy(10);
                JapanLib.progressBar.incrementProgressBy(10);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                Resources resources = getResources();
                this.spriteFrames[0] = BitmapFactory.decodeResource(resources, R.drawable.effect_0, options);
                JapanLib.progressBar.incrementProgressBy(3);
                this.spriteFrames[1] = BitmapFactory.decodeResource(resources, R.drawable.effect_1, options);
                JapanLib.progressBar.incrementProgressBy(3);
                this.spriteFrames[2] = BitmapFactory.decodeResource(resources, R.drawable.effect_2, options);
                JapanLib.progressBar.incrementProgressBy(3);
                this.spriteFrames[3] = BitmapFactory.decodeResource(resources, R.drawable.effect_3, options);
                JapanLib.progressBar.incrementProgressBy(3);
                this.spriteFrames[4] = BitmapFactory.decodeResource(resources, R.drawable.effect_4, options);
                JapanLib.progressBar.incrementProgressBy(3);
                this.spriteFrames[5] = BitmapFactory.decodeResource(resources, R.drawable.effect_5, options);
                JapanLib.progressBar.incrementProgressBy(3);
                this.spriteFrames[6] = BitmapFactory.decodeResource(resources, R.drawable.effect_6, options);
                JapanLib.progressBar.incrementProgressBy(3);
                this.spriteFrames[7] = BitmapFactory.decodeResource(resources, R.drawable.effect_7, options);
                JapanLib.progressBar.incrementProgressBy(3);
                this.spriteFrames[8] = BitmapFactory.decodeResource(resources, R.drawable.effect_8, options);
                JapanLib.progressBar.incrementProgressBy(3);
                for (int i = 0; i < 9; i++)
                {
                    this.effectTimers[i] = 0;
                    this.effectX[i] = 0;
                    this.effectY[i] = 0;
                }
                this.dragActive = 0;
                this.dragMoved = 0;
                System.gc();
                // resetLevel must follow the bitmap and canvas setup above, because it draws into
                // backCanvas and posts levelBitmap.
                resetLevel();
                this.loadState = 1;
                this.delayedTask = new StartTask(this);
                this.uiHandler.postDelayed(this.delayedTask, 5000L);
                this.running = 0;
            }
            else
            {
                // Each pass feeds the stored touch to handleDrag even when no new event arrived;
                // while JapanLib.paused is set the touch is still converted but updateGame does
                // not run.
                handleDrag(this.lastAction, this.touchX, this.touchY);
                if (JapanLib.paused == false)
                {
                    this.running = 1;
                    updateGame();
                    this.running = 0;
                }
            }
        }
    }
    
    /**
     * surfaceChanged computes both layouts from the new size, the default one from width by height
     * and the rotated one from the swap, then applies whichever matches
     * JapanLib.currentOrientation and cancels any pan.
     */
    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        this.rotatedWidth = height;
        this.rotatedHeight = width;
        this.viewWidth = this.surfaceWidth;
        this.viewHeight = this.surfaceHeight;
        this.scale = density;
        float heightScale;
        // The default scale is the smaller of a height fit and 2076 / viewWidth, and views 1100
        // pixels tall or more first lose 90 pixels. For a 1080 x 1920 surface heightScale is 1830
        // / 428 = 4.28 and widthScale 2076 / 1080 = 1.92, so scale is 1.92; truncated to 192 it
        // draws the board 996 x 814 at offset (42, 553).
        if (this.viewHeight < 1100) {
            heightScale = this.viewHeight / 428.0F;
        } else {
            heightScale = (this.viewHeight - 90) / 428.0F;
        }
        float widthScale = 2076.0F / this.viewWidth;
        if (heightScale < widthScale) {
            this.scale = heightScale;
        } else {
            this.scale = widthScale;
        }
        this.fitOffsetX = ((this.viewWidth - (int)(100.0F * this.scale) * 519 / 100) / 2);
        this.fitOffsetY = ((this.viewHeight - (int)(100.0F * this.scale) * 424 / 100) / 2);
        // A non-negative offset means the scaled board fits across, so all three camera values are
        // the centred offset and panning leaves it in place; a negative one sets the limits to 0
        // and viewWidth minus the scaled width.
        if (this.fitOffsetX >= 0)
        {
            this.fitCameraX = this.fitOffsetX;
            this.fitCameraMinX = this.fitOffsetX;
            this.fitCameraMaxX = this.fitOffsetX;
        }
        else
        {
            this.fitCameraX = this.fitOffsetX;
            this.fitCameraMinX = 0;
            this.fitCameraMaxX = (this.viewWidth - (int)(100.0F * this.scale) * 519 / 100);
        }
        this.viewWidth = this.rotatedWidth;
        this.viewHeight = this.rotatedHeight;
        // The rotated scale is the smaller of width / 524 and height / 428, clamped to 0.4 through
        // 3. For the same surface the rotated view is 1920 x 1080, giving 3.66 and 2.52, so
        // altScale is 2.52, the board is drawn 1307 x 1068 and the offsets are (306, 6).
        this.altScale = (this.viewWidth / 524.0F);
        float altHeightScale = this.viewHeight / 428.0F;
        if (this.altScale > altHeightScale) {
            this.altScale = altHeightScale;
        }
        if (this.altScale > 3.0F) {
            this.altScale = 3.0F;
        } else if (this.altScale < 0.4F) {
            this.altScale = 0.4F;
        }
        this.altOffsetX = ((this.viewWidth - (int)(100.0F * this.altScale) * 519 / 100) / 2);
        this.altOffsetY = ((this.viewHeight - (int)(100.0F * this.altScale) * 424 / 100) / 2);
        if (this.altOffsetX >= 0)
        {
            this.altCameraX = this.altOffsetX;
            this.altCameraMinX = this.altOffsetX;
            this.altCameraMaxX = this.altOffsetX;
        }
        else
        {
            this.altCameraX = this.altOffsetX;
            this.altCameraMinX = 0;
            this.altCameraMaxX = (this.viewWidth - (int)(100.0F * this.altScale) * 519 / 100);
        }
        if (JapanLib.currentOrientation == JapanLib.defaultOrientation)
        {
            this.viewWidth = this.surfaceWidth;
            this.viewHeight = this.surfaceHeight;
            this.displayScale = this.scale;
            this.cameraX = this.fitOffsetX;
            this.cameraY = this.fitOffsetY;
            this.targetCameraX = this.fitCameraX;
            this.targetCameraMinX = this.fitCameraMinX;
            this.targetCameraMaxX = this.fitCameraMaxX;
        }
        else
        {
            this.viewWidth = this.rotatedWidth;
            this.viewHeight = this.rotatedHeight;
            this.displayScale = this.altScale;
            this.cameraX = this.altOffsetX;
            this.cameraY = this.altOffsetY;
            this.targetCameraX = this.altCameraX;
            this.targetCameraMinX = this.altCameraMinX;
            this.targetCameraMaxX = this.altCameraMaxX;
        }
        this.panTimer = 0;
    
        // The zone split is in board pixels because hitTestButtons receives board coordinates, so
        // it does not change with the surface size.
        this.sideZoneWidth = 173;
    
        this.boardRightLimit = 519 - this.sideZoneWidth;
    
        this.dragActive = 0;
        this.dragMoved = 0;
        setFocusable(true);
    }
    
    /**
     * surfaceCreated clears the stop flag and starts a new game thread for each new surface. The
     * view's loaded state and board carry over, so that thread skips loading, and updateGame runs
     * only once JapanLib.paused is false again.
     */
    @Override
    public final void surfaceCreated(SurfaceHolder holder)
    {
        JapanLib.stopRequested = false;
        this.gameThread = new Thread(this);
        this.gameThread.start();
        setFocusable(true);
    }
    
    /**
     * surfaceDestroyed stops the game thread before the surface goes away: it pauses, requests the
     * stop, waits while the thread is inside a pass and then joins it. Only after that does it
     * clamp savedScore, stage and difficultyLevel and rewrite the check fields, so the game thread
     * cannot change the values in between and the checks match the stored values at resetLevel's
     * next comparison.
     */
    @Override
    public final void surfaceDestroyed(SurfaceHolder holder)
    {
        JapanLib.paused = true;
        JapanLib.stopRequested = true;
        while (this.running == 1) {}
        try
        {
            this.gameThread.join();
        }
        catch (Exception error) {}
        if (JapanLib.savedScore > 999999999)
            JapanLib.savedScore = 999999999;
        // A stage above 36 has no message or board entry, so it is reset to 0.
        if (JapanLib.stage > 36)
        {
            JapanLib.stage = 0;
            JapanLib.stageCheck = JapanLib.checksum(0);
        }
        JapanLib.savedScoreCheck = JapanLib.checksum(JapanLib.savedScore);
        JapanLib.tallyCheck = JapanLib.checksum(JapanLib.tally);
        JapanLib.stageCheck = JapanLib.checksum(JapanLib.stage);
        if ((JapanLib.difficultyLevel <= 0) || (JapanLib.difficultyLevel > 5))
            JapanLib.difficultyLevel = 1;
        this.gameThread = null;
    }

}
