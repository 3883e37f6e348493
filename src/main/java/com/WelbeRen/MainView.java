/*
 * Draws a phone dialer screen and turns touches on it into edits of the typed number and calls on
 * the shared welbeRen object. attach must run first: it stores welbeRen, creates the off-screen
 * RGB_565 buffer, loads the icons and lays out the keys. parseMessage fills the status text fields
 * and the static WelbeRen call flags, and scheduleRedraw or invalidate later shows them. Each
 * onDraw paints everything into the buffer and then copies it to the screen. The text lines come
 * first, then the number with a blinking cursor, then the keypad, then the call-control row chosen
 * by welbeRen.getCallState(). onTouchEvent reads the same key rectangles and cursor state that
 * onDraw uses.
 */
package com.WelbeRen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.dreamit.stcvoice.dialer.R;

public class MainView extends SurfaceView implements DialogInterface.OnClickListener {
    /**
     * Set by attach. onDraw, onTouchEvent, drawKeys and drawControls all dereference it, so attach
     * has to run before any drawing or touch handling.
     */
    public static WelbeRen welbeRen = null;
    /**
     * Call-mode bits taken from field 0 of a parsed message (bits 8 and 9 of its value), so it
     * stays within 0 to 3.
     */
    public static long mode = 3L;
    /**
     * Static, so the pause and reconnect in drawKeys happen only once, on the first keypad draw of
     * any MainView.
     */
    private static boolean firstDraw = true;
    /**
     * Time in milliseconds of the first "Connected" status since callStarted was last cleared.
     */
    long connectTime = 0L;

    private final int idleState = 1;
    private final int activeState = 2;

    /**
     * Defaults until attach or onSizeChanged supply the real size; every position below is derived
     * from these two.
     */
    private int width = 320;
    private int height = 480;
    private boolean initialized = false;

    private Bitmap callBitmap = null;
    private Bitmap deleteBitmap = null;
    private Bitmap contactsBitmap = null;
    private Bitmap tickBitmap = null;
    private Bitmap[] controlIcons = new Bitmap[3];

    private String titleText = "";
    private String statusText = "";
    private String detailText = "";
    private String promptText = "";
    String infoText = "";
    private String footerText = "";
    public String inputNumber = "";

    private final int[] yOffsets = new int[] { 5, 15, 25, 38, 50, 70, 85, 82 };
    /**
     * Base text size for each line; onDraw adds 15, 30, 35 or 40 on taller screens.
     */
    private final int[] textSizes = new int[] { 18, 16, 12, 12, 14, 20, 12 };
    private final int[] colors = new int[] {
        Color.BLACK, Color.BLACK, Color.DKGRAY, Color.DKGRAY, Color.RED, Color.BLACK, Color.parseColor("#4C812E")
    };

    /**
     * Scratch buffer for Paint.getTextWidths. It holds the widths of the typed number (typeKey
     * caps it at 20 characters) and of '#'-ending lines, which are cut to 64 characters first.
     */
    private float[] charWidths = new float[128];
    private Paint paint = new Paint();
    /**
     * The whole screen is composed in this bitmap through bufferCanvas, and the bitmap is then
     * copied to the screen canvas in one drawBitmap call.
     */
    private Bitmap buffer = null;
    private Canvas bufferCanvas = null;

    private int keypadTop = 0;
    /**
     * Five rows of three keys. Indices 0 to 11 are the digit, '*' and '#' keys; 12, 13 and 14 show
     * the contacts, call and delete icons in place of a label.
     */
    private int keyCount = 15;
    /**
     * Only the first character of a label is typed. The text after the newline is just drawn under
     * the digit.
     */
    private String[] keyLabels = new String[] {
        "1\n", "2\n ABC", "3\n DEF", "4\n GHI", "5\n JKL", "6\n MNO",
        "7\nPQRS", "8\n TUV", "9\nWXYZ", "*\n @", "0\n +", "#\n _", "", "", ""
    };
    /**
     * Both arrays are created once in layoutKeys and then only resized in place.
     */
    private Rect[] keyRects = null;
    private Rect[] controlRects = null;
    /**
     * Index of the key being held, or -1. It selects the highlighted gradient in drawKeys and is
     * cleared on ACTION_UP.
     */
    private int pressedKey = -1;

    /**
     * Insertion point in inputNumber, from 0 to its length. onDraw and the delete key clamp it
     * back into that range before using it.
     */
    private int cursorPos = 0;
    /**
     * Flipped on every onDraw, so the cursor blinks at the rate of redraws.
     */
    private boolean cursorVisible = false;

    final Handler handler = new Handler();
    /**
     * Set to 1 by showExitDialog; onClick exits only while it is 1.
     */
    int exitConfirm = 0;
    /**
     * Counts 1, 2, 3, 0 across redraws to animate the arrows after a line ending in '#'.
     */
    private int arrowCount = 0;
    /**
     * Plays a short beep on the notification stream at full volume for each keypad press.
     */
    final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);

    public MainView(Context context) {
        super(context);
    }

    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Paints the call-control row over the last two keypad rows, in the area of controlRects, and
     * must run after drawKeys so it covers them. Nothing is drawn unless bit 2 or bit 4 of the
     * call state is set.
     */
    private void drawControls(int state) {
        if ((state & 6) == 0) {
            return;
        }

        int i;
        // With bit 4, three separate buttons are drawn. Icon 0 and icon 2 get a tick when
        // the speaker or bluetooth is on. With only bit 2, one wide bar with the end-call icon
        // fills the row, and onTouchEvent then ends the call on any touch in that row.
        if ((state & 4) != 0) {
            // Each button is inset 3 pixels on the sides and 4 at top and bottom, which matches
            // the key frames so the gaps line up.
            for (i = 0; i < 3; i++) {
                paint.setColor(Color.LTGRAY);
                bufferCanvas.drawRect(
                    controlRects[i].left + 3, controlRects[i].top + 4,
                    controlRects[i].right - 3, controlRects[i].bottom - 4,
                    paint
                );
                paint.setColor(Color.BLACK);
                drawFrame(
                    bufferCanvas, paint,
                    controlRects[i].left + 3, controlRects[i].top + 4,
                    controlRects[i].right - 3, controlRects[i].bottom - 4
                );

                if (controlIcons[i] != null) {
                    bufferCanvas.drawBitmap(
                        controlIcons[i],
                        controlRects[i].centerX() - controlIcons[i].getWidth() / 2,
                        controlRects[i].centerY() - controlIcons[i].getHeight() / 2,
                        paint
                    );
                }

                // The tick sits in the button's top-right corner and is redrawn on every frame
                // from the current speaker and bluetooth state.
                if (((i == 0 && welbeRen.isSpeakerOn()) || (i == 2 && welbeRen.isBluetoothOn())) && tickBitmap != null) {
                    bufferCanvas.drawBitmap(
                        tickBitmap,
                        controlRects[i].right - tickBitmap.getWidth(),
                        controlRects[i].top,
                        paint
                    );
                }
            }
        } else {
            // The single bar runs from the left edge of button 0 to the right edge of button 2,
            // and the end-call icon is centred on the middle button.
            paint.setColor(Color.LTGRAY);
            bufferCanvas.drawRect(
                controlRects[0].left + 3, controlRects[0].top + 4,
                controlRects[2].right - 3, controlRects[2].bottom - 4,
                paint
            );
            paint.setColor(Color.BLACK);
            drawFrame(
                bufferCanvas, paint,
                controlRects[0].left + 3, controlRects[0].top + 4,
                controlRects[2].right - 3, controlRects[2].bottom - 4
            );

            if (controlIcons[1] != null) {
                bufferCanvas.drawBitmap(
                    controlIcons[1],
                    controlRects[1].centerX() - controlIcons[1].getWidth() / 2,
                    controlRects[1].centerY() - controlIcons[1].getHeight() / 2,
                    paint
                );
            }
        }
    }

    /**
     * The +1 extends each line to include its end pixel.
     */
    private static void drawFrame(Canvas canvas, Paint paint, int left, int top, int right, int bottom) {
        canvas.drawLine(left, top, right + 1, top, paint);
        canvas.drawLine(left, bottom, right + 1, bottom, paint);
        canvas.drawLine(left, top, left, bottom + 1, paint);
        canvas.drawLine(right, top, right, bottom + 1, paint);
    }

    /**
     * Draws each newline-separated part centred at x, the first 4 pixels below y and each later
     * one lineHeight further down; a string without a newline gives one line.
     */
    private static void drawMultiLineText(String text, int x, int y, int lineHeight, Paint paint, Canvas canvas) {
        int offset = 4;
        String[] parts = text.split("\n");
        for (int i = 0; i < parts.length; i++) {
            canvas.drawText(parts[i], x, y + offset, paint);
            offset += lineHeight;
        }
    }

    /**
     * Rebuilds all key and control rectangles from width and height. A 480-pixel height gives
     * rowHeight 53 and keypadTop 480 - 265 = 215, so the keypad fills the bottom five ninths of
     * the screen.
     */
    private void layoutKeys() {
        int i;
        // The arrays are created only on the first call; later calls reuse the same Rect objects
        // and just update their bounds.
        if (keyRects == null) {
            keyRects = new Rect[keyCount];
            for (i = 0; i < keyCount; i++) {
                keyRects[i] = new Rect(0, 0, 0, 0);
            }
        }

        if (controlRects == null) {
            controlRects = new Rect[3];
            for (i = 0; i < 3; i++) {
                controlRects[i] = new Rect(0, 0, 0, 0);
            }
        }

        int rowHeight = height / 9;
        int columnWidth = width / 3;
        keypadTop = height - rowHeight * 5;

        for (i = 0; i < keyCount; i++) {
            // The grid is centred so that leftover pixels split evenly. With width 320 the column
            // is 106, the first column starts at 160 - 159 = 1, and the columns start at 1, 107
            // and 213.
            int x = width / 2 - columnWidth * 3 / 2 + (i % 3) * columnWidth;
            int y = keypadTop + (i / 3) * rowHeight;
            keyRects[i].left = x;
            keyRects[i].top = y;
            keyRects[i].right = x + columnWidth;
            keyRects[i].bottom = y + rowHeight;
        }

        // Each control button spans the columns of keys 0 to 2 and the height of rows 3 and 4. At
        // height 480 that is from 215 + 3*53 = 374 to 215 + 5*53 = 480.
        for (i = 0; i < 3; i++) {
            controlRects[i].left = keyRects[i].left;
            controlRects[i].top = keyRects[i + 9].top;
            controlRects[i].right = keyRects[i].right;
            controlRects[i].bottom = keyRects[i + 12].bottom;
        }
    }

    /**
     * Draws the 15 keys for the given call state. Only state 0 fills the keys with gradients, the
     * pressed key with a lighter blue one; every state gets the framed outline.
     */
    private void drawKeys(int state) {
        Paint localPaint = new Paint();
        int i;
        for (i = 0; i < keyCount; i++) {
            if (state == 0) {
                if (i == pressedKey) {
                    localPaint.setShader(
                        new LinearGradient(
                            keyRects[i].left + 3, keyRects[i].top + 4,
                            keyRects[i].right - 3, keyRects[i].bottom - 4,
                            Color.parseColor("#87bcea"),
                            Color.parseColor("#d0e4f7"),
                            Shader.TileMode.CLAMP
                        )
                    );
                } else {
                    localPaint.setShader(
                        new LinearGradient(
                            keyRects[i].left + 3, keyRects[i].top + 4,
                            keyRects[i].right - 3, keyRects[i].bottom - 4,
                            Color.parseColor("#972800"),
                            Color.parseColor("#2EC760"),
                            Shader.TileMode.CLAMP
                        )
                    );
                }
                bufferCanvas.drawRect(
                    new RectF(keyRects[i].left + 3, keyRects[i].top + 4, keyRects[i].right - 3, keyRects[i].bottom - 4),
                    localPaint
                );
            }

            if (state == 0) {
                paint.setColor(Color.BLACK);
            } else {
                paint.setColor(Color.LTGRAY);
            }

            localPaint.setShader(
                new LinearGradient(
                    keyRects[i].left + 3, keyRects[i].top + 4,
                    keyRects[i].right - 3, keyRects[i].bottom - 4,
                    Color.parseColor("#00AA00"),
                    Color.parseColor("#fcfff4"),
                    Shader.TileMode.CLAMP
                )
            );
            drawFrame(
                bufferCanvas, localPaint,
                keyRects[i].left + 3, keyRects[i].top + 4,
                keyRects[i].right - 3, keyRects[i].bottom - 4
            );
        }

        // Label size is stepped by screen height, and the same height bands pick the label layout
        // below.
        paint.setTextAlign(Paint.Align.CENTER);
        if (height < 400) {
            paint.setTextSize(14.0F);
        } else if (height < 900) {
            paint.setTextSize(24.0F);
        } else if (height < 1200) {
            paint.setTextSize(35.0F);
        } else {
            paint.setTextSize(50.0F);
        }
        paint.setAntiAlias(true);

        // Outside state 0 only the first nine labels (digits 1 to 9) are drawn, leaving the lower
        // rows to the control row.
        int drawLimit = (state == 0) ? keyCount : 9;
        for (i = 0; i < drawLimit; i++) {
            // Keys 12, 13 and 14 show icons instead of text; a bitmap that failed to load is just
            // skipped.
            if (i == keyCount - 3) {
                if (contactsBitmap != null) {
                    bufferCanvas.drawBitmap(
                        contactsBitmap,
                        keyRects[i].centerX() - contactsBitmap.getWidth() / 2,
                        keyRects[i].centerY() - contactsBitmap.getHeight() / 2,
                        paint
                    );
                }
            } else if (i == keyCount - 2) {
                if (callBitmap != null) {
                    bufferCanvas.drawBitmap(
                        callBitmap,
                        keyRects[i].centerX() - callBitmap.getWidth() / 2,
                        keyRects[i].centerY() - callBitmap.getHeight() / 2,
                        paint
                    );
                }
            } else if (i == keyCount - 1) {
                if (deleteBitmap != null) {
                    bufferCanvas.drawBitmap(
                        deleteBitmap,
                        keyRects[i].centerX() - deleteBitmap.getWidth() / 2,
                        keyRects[i].centerY() - deleteBitmap.getHeight() / 2,
                        paint
                    );
                }
            } else {
                if (state == 0) {
                    paint.setColor(Color.WHITE);
                } else {
                    paint.setColor(Color.LTGRAY);
                }

                // Below 400 pixels the label goes on one line ("2\n ABC" becomes "2  ABC"). Taller
                // screens drop the spaces and draw the digit and letters on two lines, 22, 35 or
                // 50 pixels apart.
                if (height < 400) {
                    String text = keyLabels[i].replace("\n", " ");
                    bufferCanvas.drawText(text, keyRects[i].centerX(), keyRects[i].centerY() + 8, paint);
                } else if (height < 900) {
                    drawMultiLineText(keyLabels[i].replace(" ", ""), keyRects[i].centerX(), keyRects[i].centerY() - 2, 22, paint, bufferCanvas);
                } else if (height < 1200) {
                    drawMultiLineText(keyLabels[i].replace(" ", ""), keyRects[i].centerX(), keyRects[i].centerY() - 2, 35, paint, bufferCanvas);
                } else {
                    drawMultiLineText(keyLabels[i].replace(" ", ""), keyRects[i].centerX(), keyRects[i].centerY() - 2, 50, paint, bufferCanvas);
                }
            }
        }

        paint.setAntiAlias(false);
        // On the very first keypad draw this waits 500 ms and then calls welbeRen.reconnect(). The
        // wait blocks the drawing thread.
        if (firstDraw) {
            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }
            welbeRen.reconnect();
            firstDraw = false;
        }
    }

    /* Asks the user to confirm exiting; the answer is handled in onClick */
    static void showExitDialog(MainView view) {
        // Set before the dialog shows, because both buttons report to onClick, which checks this
        // value.
        view.exitConfirm = 1;
        new AlertDialog.Builder(view.getContext()).setIcon(R.drawable.icon).setTitle("Confirmation")
                .setPositiveButton("Yes", view).setNegativeButton("No", view).setMessage("Do you want to exit?")
                .create().show();
    }

    /* Types one character at the cursor, 20 at most; the keypad keys and MainViewKeyListener use it */
    final void typeKey(String key) {
        // Once the number is 20 characters long, the key is ignored and the cursor does not move.
        if (inputNumber.length() < 20) {
            // The cursor picks where the key goes. "123" with the cursor at 1 and key "9" gives
            // "1923", and the cursor moves to 2, just after the new digit.
            if (cursorPos <= 0) {
                inputNumber = key + inputNumber;
            } else if (cursorPos >= inputNumber.length()) {
                inputNumber = inputNumber + key;
            } else {
                inputNumber = inputNumber.substring(0, cursorPos) + key + inputNumber.substring(cursorPos);
            }
            cursorPos++;
        }
    }

    /**
     * Posts redrawTask on the handler's thread. onTouchEvent removes pending posts of the same
     * Runnable before ending a call.
     */
    public final void scheduleRedraw() {
        handler.post(redrawTask);
    }

    Runnable redrawTask = new TimerUpdater(this);

    /**
     * Stores the shared welbeRen and the screen size. The buffer, icons, key listener and layout
     * are set up only on the first call; later calls only change width, height and the footer
     * offset.
     */
    public final void attach(WelbeRen welbeRen, int newWidth, int newHeight) {
        // welbeRen is static, so this assignment is shared by every MainView.
        MainView.welbeRen = welbeRen;
        width = newWidth;
        height = newHeight;

        // On short screens the footer line moves from 85 to 80 units of height/200, to keep it
        // above the keypad.
        if (height < 400) {
            yOffsets[6] = 80;
        }

        // The buffer is sized to the width and height passed in here.
        if (!initialized) {
            buffer = null;
            bufferCanvas = null;
            // The window format is set to RGB_565 to match the buffer bitmap.
            MainView.welbeRen.getWindow().setFormat(PixelFormat.RGB_565);
            buffer = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bufferCanvas = new Canvas();
            bufferCanvas.setBitmap(buffer);
            setFocusable(true);
            setFocusableInTouchMode(true);
            initialized = true;
            setWillNotDraw(false);
            setOnKeyListener(new MainViewKeyListener(this));
            contactsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.contacts);
            callBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.call);
            deleteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.delete);
            tickBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tick);
            controlIcons[0] = BitmapFactory.decodeResource(getResources(), R.drawable.speaker);
            controlIcons[1] = BitmapFactory.decodeResource(getResources(), R.drawable.call_end);
            controlIcons[2] = BitmapFactory.decodeResource(getResources(), R.drawable.bluetooth_in_call);
            // Key rectangles stay null until this runs, so onDraw and onTouchEvent can't use them
            // before attach.
            layoutKeys();
            invalidate();
        }
    }

    /* Parses a newline-separated message into its fields */
    public final void parseMessage(String message) {
    // The added newline makes the last line end in a break too, so the loop below handles it as a
    // field.
    String msg = message + '\n';
    int fieldIndex = 0;
    // Start index of the current line in msg. Field n is the n-th line, counting from 0.
    int lastBreak = 0;

    for (int i = 0; i < msg.length(); i++) {
        if (msg.charAt(i) != '\n') continue;  // wait until a full line is detected

        // Extract the field content
        String field;
        // i can only equal lastBreak here, which means two breaks in a row and so an empty line.
        if (i <= lastBreak) {
            field = "";  // it's an empty field
        } else {
            field = msg.substring(lastBreak, i).trim();  // cut content of the field
        }
        lastBreak = i + 1;  // update next start of the next line

        // Handle the field by its position
        if (fieldIndex == 0 && field.length() > 0) {
            long value = 0;
            // Read the decimal digits, skipping other characters
            for (int j = 0; j < field.length(); j++) {
                // Non-digits are dropped, so "2-89" reads as 289. A field of digits only is read
                // as a decimal number.
                if (field.charAt(j) >= '0' && field.charAt(j) <= '9') {
                    value = value * 10 + (field.charAt(j) - '0');
                }
            }
            // The low nibble selects the kind of value
            if ((value & 0xF) == 1) {
                // Bits 8 and 9 give the mode, bit 5 opens the operator dialog and bit 4 saves
                // settings. "289" is 0x121: type 1, mode 1, bit 5 set and bit 4 clear, so only
                // openOperatorDialog runs.
                mode = (value >> 8) & 3;
                if ((value & (1 << 5)) != 0) {
                    welbeRen.openOperatorDialog();
                }
                if ((value & (1 << 4)) != 0) {
                    welbeRen.saveSettings();
                }
            } else if ((value & 0xF) == 2) {
                // Type 2 sends bits 8 to 29 as the duration; "770" is 0x302, which logs 3.
                welbeRen.logCallDuration((int)((value >> 8) & 0x3FFFFF));
            }
        } else if (fieldIndex == 1 && field.length() > 0) {
            // Only the first character is used, as its offset from '0', so "3x" passes 3.
            welbeRen.setCallFlags(field.charAt(0) - '0');
        } else if (fieldIndex == 2) {
            // Set main title
            titleText = field;
        } else if (fieldIndex == 3) {
            // Set status value
            statusText = field;
            // Both checks ignore case, and "registered" clears both call flags, so the next
            // "Connected" starts a new call time.
            if (statusText.equalsIgnoreCase("registered")) {
                WelbeRen.callActive = false;
                WelbeRen.callStarted = false;
            }
            if (statusText.equalsIgnoreCase("Connected")) {
                // A repeated "Connected" must not restart the call timer. connectTime is only set
                // on the first one, until "registered" clears callStarted.
                if (!WelbeRen.callStarted) {
                    // Set start of call
                    connectTime = System.currentTimeMillis();
                    WelbeRen.callStarted = true;
                }
                WelbeRen.callActive = true;
            }
        } else if (fieldIndex == 4) {
            // Set sub title
            detailText = field.replace("\\n", "\n");
        } else if (fieldIndex == 5) {
            // Field 6 falls through to the branch below, so parseMessage never sets promptText
            // from it.
            promptText = field;
        } else if (fieldIndex == 6) {
            // field 6 is ignored
        } else if (fieldIndex == 7) {
            footerText = field;
        }

        fieldIndex++;
    }
}

    /**
     * Dialog clicks are ignored until attach has run.
     */
    public void onClick(DialogInterface dialog, int which) {
        if (!initialized) {
            return;
        }
        // The dialog's positive, negative and neutral buttons are mapped to 0, 1 and 2.
        // Only "Yes" while confirming exit closes the app.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            which = 0;
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            which = 1;
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            which = 2;
        }

        if (exitConfirm == 1 && which == 0) {
            welbeRen.exitApp();
        }
    }

    /**
     * Rebuilds the whole frame in the buffer each time, in a set order: background, text lines,
     * the name and number with cursor, keys, then controls. The buffer is copied to the screen
     * last.
     */
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The whole buffer is cleared to the background colour first, because every element is
        // painted fresh on each frame.
        paint.setColor(Color.parseColor("#fcfff4"));
        bufferCanvas.drawRect(0.0F, 0.0F, width, height, paint);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);

        int lineCount = 7;
        for (int line = 0; line < lineCount; line++) {
            String value = "";
            if (line == 0) {
                value = titleText;
            } else if (line == 1) {
                value = statusText;
            } else if (line == 2) {
                value = detailText;
            } else if (line == 3) {
                value = promptText;
            } else if (line == 4) {
                value = infoText;
            } else if (line == 5) {
                continue;
            } else {
                value = footerText;
            }

            if (value.length() <= 0) {
                continue;
            }

            paint.setColor(colors[line]);
            if (height < 400) {
                paint.setTextSize(textSizes[line]);
            } else if (height < 900) {
                paint.setTextSize(textSizes[line] + 15);
            } else if (height < 1200) {
                paint.setTextSize(textSizes[line] + 30);
            } else if (height < 1500) {
                paint.setTextSize(textSizes[line] + 35);
            } else {
                paint.setTextSize(textSizes[line] + 40);
            }

            // A trailing '#' is removed and 0 to 3 " >" arrows are drawn just after the centred
            // text. Starting the arrows at half the text width past the centre puts them at the
            // text's right end. arrowCount is shared, so every '#' line drawn in one frame
            // advances it.
            if (value.endsWith("#")) {
                value = value.substring(0, value.length() - 1);
                if (value.length() > 64) {
                    value = value.substring(0, 64);
                }

                paint.getTextWidths(value, charWidths);
                int leadingOffset = 0;
                for (int idx = 0; idx < value.length(); idx++) {
                    leadingOffset = (int) (leadingOffset + charWidths[idx]);
                }

                arrowCount = (arrowCount + 1) % 4;
                String arrows = "";
                for (int count = 1; count <= arrowCount; count++) {
                    arrows = arrows + " >";
                }

                paint.setTextAlign(Paint.Align.LEFT);
                bufferCanvas.drawText(arrows, leadingOffset / 2 + width / 2, yOffsets[line] * height / 200 + 15, paint);
                paint.setTextAlign(Paint.Align.CENTER);
            }

            if (value.indexOf('\n') >= 0) {
                bufferCanvas.drawText(value.substring(0, value.indexOf('\n')), width / 2, yOffsets[line] * height / 200 + 15, paint);
                bufferCanvas.drawText(value.substring(value.indexOf('\n') + 1), width / 2, yOffsets[line] * height / 200 + 35, paint);
            } else {
                bufferCanvas.drawText(value, width / 2, yOffsets[line] * height / 200 + 15, paint);
            }
        }

        // The contact name is shown in blue just above the number only when the typed number ends
        // with welbeRen.phoneNumber and that number is longer than 3 characters.
        if (welbeRen.phoneNumber.length() > 3 && inputNumber.endsWith(welbeRen.phoneNumber)) {
            paint.setColor(Color.BLUE);
            if (height < 400) {
                paint.setTextSize(13.0F);
            } else if (height < 900) {
                paint.setTextSize(23.0F);
            } else if (height < 1500) {
                paint.setTextSize(33.0F);
            } else {
                paint.setTextSize(43.0F);
            }
            bufferCanvas.drawText(welbeRen.displayName, width / 2, yOffsets[5] * height / 200 + 18 - 20, paint);
        }

        paint.setColor(Color.BLACK);
        if (height < 400) {
            paint.setTextSize(textSizes[5]);
        } else if (height < 900) {
            paint.setTextSize(textSizes[5] + 10);
        } else if (height < 1500) {
            paint.setTextSize(textSizes[5] + 20);
        } else {
            paint.setTextSize(textSizes[5] + 30);
        }
        // These widths are measured at the number's own text size and feed the cursor position
        // below.
        paint.getTextWidths(inputNumber, charWidths);

        if (height < 400) {
            bufferCanvas.drawText(inputNumber, width / 2, yOffsets[5] * height / 200 + 15, paint);
        } else if (height < 900) {
            bufferCanvas.drawText(inputNumber, width / 2, yOffsets[5] * height / 200 + 30, paint);
        } else if (height < 1500) {
            bufferCanvas.drawText(inputNumber, width / 2, yOffsets[5] * height / 200 + 45, paint);
        } else {
            bufferCanvas.drawText(inputNumber, width / 2, yOffsets[5] * height / 200 + 65, paint);
        }
        // The cursor is clamped here because inputNumber can shrink while cursorPos still points
        // past its end.
        if (cursorPos < 0) {
            cursorPos = 0;
        }
        if (cursorPos > inputNumber.length()) {
            cursorPos = inputNumber.length();
        }

        // The cursor x is the width of the characters before it plus the left margin of the
        // centred number. With three 10-pixel digits at width 320 the margin is (320 - 30) / 2 =
        // 145, so cursor 2 sits at 165.
        int cursorOffset = 0;
        for (int i = 0; i < cursorPos; i++) {
            cursorOffset = (int) (cursorOffset + charWidths[i]);
        }

        int totalWidth = 0;
        for (int i = 0; i < inputNumber.length(); i++) {
            totalWidth = (int) (totalWidth + charWidths[i]);
        }
        cursorOffset += (width - totalWidth) / 2;

        // The hidden cursor is drawn in white rather than skipped, over the near-white background.
        cursorVisible = !cursorVisible;
        int cursorY;
        if (height < 400) {
            cursorY = yOffsets[5] * height / 200 + 15 - 2;
        } else if (height < 900) {
            cursorY = yOffsets[5] * height / 200 + 30 - 2;
        } else if (height < 1500) {
            cursorY = yOffsets[5] * height / 200 + 45 - 2;
        } else {
            cursorY = yOffsets[5] * height / 200 + 65 - 2;
        }

        paint.setColor(cursorVisible ? Color.BLACK : Color.WHITE);
        // The text alignment is still CENTER, so the bar is centred on the gap between characters.
        bufferCanvas.drawText("|", cursorOffset, cursorY, paint);
        paint.setAntiAlias(false);

        int state = welbeRen.getCallState();
        drawKeys(state);
        drawControls(state);
        canvas.drawBitmap(buffer, 0.0F, 0.0F, paint);
    }

    /**
     * Re-runs the layout for the new size so key hits and drawing stay in step; the buffer from
     * attach keeps its size.
     */
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        width = newWidth;
        height = newHeight;
        layoutKeys();
        invalidate();
    }

    /**
     * Handles presses in a fixed order: the number band, then the control row, then the keypad. It
     * returns true in every case, so the view keeps getting the rest of each gesture.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!initialized) {
            return true;
        }

        int x = (int) event.getX();
        int y = (int) event.getY();
        int action = event.getAction();
        int numberTop;
        // Top of the band that moves the cursor. At height 480 it is 50*480/200 + 63 = 183, so
        // touches from 178 to 212 count, around the number's baseline at 198.
        if (height < 400) {
            numberTop = yOffsets[4] * height / 200 + 15;
        } else if (height < 900) {
            numberTop = yOffsets[4] * height / 200 + 63;
        } else if (height < 1500) {
            numberTop = yOffsets[4] * height / 200 + 120;
        } else {
            numberTop = yOffsets[4] * height / 200 + 200;
        }

        if ((y >= numberTop - 5) && (y < numberTop + 30) && action == MotionEvent.ACTION_DOWN) {
            // Measured at the number's own text size, as onDraw sets it, not the keypad's.
            if (height < 400) {
                paint.setTextSize(textSizes[5]);
            } else if (height < 900) {
                paint.setTextSize(textSizes[5] + 10);
            } else if (height < 1500) {
                paint.setTextSize(textSizes[5] + 20);
            } else {
                paint.setTextSize(textSizes[5] + 30);
            }
            paint.getTextWidths(inputNumber, charWidths);
            int edge = 0;
            for (int idx = 0; idx < inputNumber.length(); idx++) {
                edge = (int) (edge + charWidths[idx]);
            }

            // The scan starts from the number's left edge and adds each character's width. The
            // cursor goes before the first character whose right edge is past x. With "123",
            // 30-pixel digits, width 320 and x = 150, the edges are 145 then 175, so the cursor
            // goes to 1.
            edge = width / 2 - edge / 2;
            boolean found = false;
            int charIndex = 0;
            while (charIndex < inputNumber.length()) {
                edge = (int) (edge + charWidths[charIndex]);
                if (x < edge) {
                    cursorPos = charIndex;
                    found = true;
                    break;
                }
                charIndex++;
            }
            if (!found) {
                cursorPos = inputNumber.length();
            }
            // Set to false so the toggle in onDraw makes the cursor show straight away at its new
            // place.
            cursorVisible = false;
            invalidate();

            return true;
        }

        int state = welbeRen.getCallState();
        // This row is live only while drawControls shows it, and it takes any touch in it first,
        // before the keypad keys under it. Only ACTION_DOWN does anything.
        if ((state & 6) != 0 && y >= controlRects[0].top && y <= controlRects[0].bottom) {
            if (action == MotionEvent.ACTION_DOWN) {
                // Pending redraws are removed before the call ends. In the three-button layout,
                // the middle ends the call, the left toggles the speaker and the right toggles
                // bluetooth.
                if ((state & 4) == 0) {
                    handler.removeCallbacks(redrawTask);
                    welbeRen.endCall();
                } else {
                    if (x >= controlRects[1].left && x < controlRects[1].right) {
                        handler.removeCallbacks(redrawTask);
                        welbeRen.endCall();
                    } else if (x < controlRects[0].right) {
                        welbeRen.setSpeakerOn(!welbeRen.isSpeakerOn());
                    } else {
                        welbeRen.setBluetoothOn(!welbeRen.isBluetoothOn());
                    }
                    invalidate();
                }
            }

            return true;
        }

        // Only ACTION_DOWN below the keypad top picks a key. A press in a gap between keys leaves
        // pressedKey at -1, with no beep and no redraw.
        if (y > keypadTop && action == MotionEvent.ACTION_DOWN) {
            pressedKey = -1;
            for (int j = 0; j < keyCount; j++) {
                if (keyRects[j].contains(x, y)) {
                    pressedKey = j;
                    break;
                }
            }

            if (pressedKey >= 0) {
                // Delete removes the character before the cursor and moves the cursor left. "123"
                // with the cursor at 2 becomes "13" with the cursor at 1. At cursor 0 nothing is
                // removed.
                if (pressedKey == keyCount - 1) {
                    if (cursorPos < 0) {
                        cursorPos = 0;
                    }
                    if (cursorPos > inputNumber.length()) {
                        cursorPos = inputNumber.length();
                    }
                    if (inputNumber.length() > 0) {
                        if (cursorPos > 0) {
                            if (cursorPos >= inputNumber.length()) {
                                inputNumber = inputNumber.substring(0, inputNumber.length() - 1);
                            } else {
                                inputNumber = inputNumber.substring(0, cursorPos - 1) + inputNumber.substring(cursorPos);
                            }
                        }
                        cursorPos--;
                        if (cursorPos < 0) {
                            cursorPos = 0;
                        }
                    }
                } else if (pressedKey == keyCount - 3) {
                    welbeRen.pickContact();
                    pressedKey = -1;
                } else if (pressedKey == keyCount - 2) {
                    // A call press returns early, with no beep and no redraw, and passes the
                    // number as it stands, even if empty.
                    welbeRen.placeCall(inputNumber);
                    pressedKey = -1;
                    return true;
                } else {
                    // Types the first character of the key label, such as '0' from "0\n +".
                    typeKey(keyLabels[pressedKey].substring(0, 1));
                }

                // Every handled key except the call key beeps and redraws, and the redraw shows
                // the pressed highlight.
                tone.startTone(ToneGenerator.TONE_PROP_BEEP);
                invalidate();
            }

            return true;
        }

        // Releasing anywhere below the keypad top clears the highlight.
        if (y > keypadTop && action == MotionEvent.ACTION_UP) {
            pressedKey = -1;
            invalidate();
        }

        return true;
    }
}
