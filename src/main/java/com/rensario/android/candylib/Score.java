/*
 * Builds, in code, a screen where the player sets an eight-character initials string and then
 * submits the score held in JapanLib. Each of the eight columns has a "+" button, a one-character
 * EditText and a "-" button. Every button goes to the same onClick, which tells them apart by
 * their numeric tags and steps the column's character through a 68-character alphabet. charIndexes
 * mirrors each field's position in that alphabet, and readInputs copies the fields into
 * JapanLib.initials, both on send and in onDestroy. Sending scrambles the score and a checksum
 * into JapanLib and runs ScoreSubmitThread behind a progress dialog. It then returns RESULT_OK or
 * RESULT_CANCELED with the result text and finishes.
 */
package com.rensario.android.candylib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

public class Score extends Activity implements View.OnClickListener {
    /**
     * Static, so one dialog is shared by every Score instance. It is reassigned on each send and
     * dismissed from the UI thread once the submit thread has ended.
     */
    private static ProgressDialog progressDialog;
    // 0 : 正常終了
    // 1 : 未送信
    // 2 : 送信エラー
    int resultStatus = 1;
    /**
     * Cleared before each send and handed back to the caller as the REQUEST_SCORE_TEXT extra.
     */
    String resultText;
    /**
     * Slot i pairs with the "+" button tagged i and the "-" button tagged i + 16.
     */
    private EditText[] inputFields = new EditText[8];
    /**
     * Shared by all eight fields: the character filter runs first, then LengthFilter caps each
     * field at one character.
     */
    private InputFilter[] inputFilters = new InputFilter[]  {
            new BlankInputFilter(),
            new InputFilter.LengthFilter(1)
        };
    /**
     * Replaced with 68 in onCreate before any use. 68 is the length of the alphabet string used
     * throughout, so valid indexes run from 0 to 67.
     */
    private int alphabetLength = 58;
    /**
     * Alphabet position of each column's current character. Index 3, the underscore, is the
     * fallback for anything not found.
     */
    private int[] charIndexes = new int[8];
    /**
     * One eighth of the screen width in pixels, so the eight columns span the display. For
     * example, a 1080-pixel-wide screen gives 135.
     */
    private int cellWidth;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AudioManagerのボリュームコントロールストリームを取得オーディオの帯域を設定
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC );

        // レイアウトの計算
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
    	// Display.getSize exists from API 13. Older systems use the deprecated getWidth, which the
    	// SuppressWarnings annotation covers.
    	if ( Build.VERSION.SDK_INT > 12 )  {
    		Point point = new Point();
    		disp.getSize(point);
    		cellWidth = point.x / 8;
    	} else {
    		cellWidth = disp.getWidth() / 8;
    	}

        // イニシャル文字の数
        int initialLength = JapanLib.initials.length();
        // Only the first eight stored characters are used. A shorter string leaves the remaining
        // columns at the underscore.
        if ( initialLength > 8 )  {
        	initialLength = 8;
        }
        for ( int index = 0 ; index < 8 ; index++ )  {
        	charIndexes[index] = 3;
        }
        alphabetLength = 68;
        if ( initialLength > 0 )  {
        	// Finds each stored character by linear search, and a character not in the alphabet
        	// keeps index 3. For example, "AB" gives 42 and 43, and columns 2 to 7 show "_".
        	for ( int index1 = 0 ; index1 < initialLength ; index1++ )  {
        		for ( int index2 = 0 ; index2 < alphabetLength ; index2++ )  {
        			if ( JapanLib.initials.substring(index1, index1+1).equals("-*+_!0123456789?abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(index2, index2+1)) )  {
        				charIndexes[index1] = index2;
        				break;
        			}
        		}
        	}
        }

        // レイアウトの組み立て
        ScrollView scrollView = new ScrollView(this);
        RelativeLayout layout = new RelativeLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        scrollView.addView(layout);
        this.setContentView(scrollView);

        // 表示テキスト１行目
        int corridx = 0;
        TextView textView = new TextView(this);
        CharSequence tmpText = getText(R.string.score_title);
        textView.setText(tmpText);
        textView.setTextSize(24);
        textView.setTextColor(Color.rgb(255, 0, 0));
        textView.setId(100 + corridx);
        corridx++;
        textView.setLayoutParams(new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(textView);
    	// 区切り線
    	layout.addView(createDivider(100 + corridx, 100 + corridx - 1));
    	corridx++;

    	// 表示テキスト２行目
        textView = new TextView(this);
        tmpText = getText(R.string.score_initials);
        textView.setText(tmpText);
        textView.setTextSize(24);
        textView.setTextColor(Color.rgb(255, 255, 255));
        textView.setId(100 + corridx);
        corridx++;
        RelativeLayout.LayoutParams relativeParams1 = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // With corridx now 3, this anchors the label (id 102) below divider 101.
        relativeParams1.addRule(RelativeLayout.BELOW, 100 + corridx - 2);
        textView.setLayoutParams(relativeParams1);
        layout.addView(textView);

    	// 文字選択ボタン
	    layout.addView(createButton("+", "0", 1, 100 + corridx - 1));
	    layout.addView(createChainedButton("+", "1", 2, 100 + corridx - 1, 1));
	    layout.addView(createChainedButton("+", "2", 3, 100 + corridx - 1, 2));
	    layout.addView(createChainedButton("+", "3", 4, 100 + corridx - 1, 3));
	    layout.addView(createChainedButton("+", "4", 5, 100 + corridx - 1, 4));
	    layout.addView(createChainedButton("+", "5", 6, 100 + corridx - 1, 5));
	    layout.addView(createChainedButton("+", "6", 7, 100 + corridx - 1, 6));
	    layout.addView(createChainedButton("+", "7", 8, 100 + corridx - 1, 7));

    	// 文字選択ボタンの設定初期値
    	String showingChar = "-*+_!0123456789?abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(charIndexes[0], charIndexes[0] + 1);

        // イニシャル入力フィールド
        inputFields[0] = new EditText(this);
        inputFields[0].setFilters(inputFilters);
        inputFields[0].setId(9);
        inputFields[0].setTextSize(20);
        inputFields[0].setText(showingChar, TextView.BufferType.NORMAL);
        inputFields[0].setTag("8");
        RelativeLayout.LayoutParams relativeParams3 = new RelativeLayout.LayoutParams(
                cellWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams3.addRule(RelativeLayout.BELOW, 1);
        inputFields[0].setLayoutParams(relativeParams3);
        layout.addView(inputFields[0]);

        // イニシャル入力フィールド
        layout.addView(createInputField("-*+_!0123456789?abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(charIndexes[1], charIndexes[1] + 1), "9", 10, 1, 9));
        layout.addView(createInputField("-*+_!0123456789?abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(charIndexes[2], charIndexes[2] + 1), "10", 11, 1, 10));
        layout.addView(createInputField("-*+_!0123456789?abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(charIndexes[3], charIndexes[3] + 1), "11", 12, 1, 11));
        layout.addView(createInputField("-*+_!0123456789?abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(charIndexes[4], charIndexes[4] + 1), "12", 13, 1, 12));
        layout.addView(createInputField("-*+_!0123456789?abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(charIndexes[5], charIndexes[5] + 1), "13", 14, 1, 13));
        layout.addView(createInputField("-*+_!0123456789?abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(charIndexes[6], charIndexes[6] + 1), "14", 15, 1, 14));
        layout.addView(createInputField("-*+_!0123456789?abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(charIndexes[7], charIndexes[7] + 1), "15", 16, 1, 15));

    	// 文字選択ボタン
	    layout.addView(createButton("-", "16", 17, 9));
	    layout.addView(createChainedButton("-", "17", 18, 9, 17));
	    layout.addView(createChainedButton("-", "18", 19, 9, 18));
	    layout.addView(createChainedButton("-", "19", 20, 9, 19));
	    layout.addView(createChainedButton("-", "20", 21, 9, 20));
	    layout.addView(createChainedButton("-", "21", 22, 9, 21));
	    layout.addView(createChainedButton("-", "22", 23, 9, 22));
	    layout.addView(createChainedButton("-", "23", 24, 9, 23));

    	// 区切り線
    	layout.addView(createDivider(100 + corridx, 17));
    	corridx++;

        // 表示テキスト３行目
        textView = new TextView(this);
        // Shows the raw JapanLib.scoreToSend string after the localized score label.
        tmpText = getText(R.string.score_label) + " " + JapanLib.scoreToSend;
        textView.setText(tmpText);
        textView.setTextSize(24);
        textView.setTextColor(Color.rgb(255, 255, 255));
        textView.setId(100 + corridx);
        corridx++;
        RelativeLayout.LayoutParams relativeParams2 = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // With corridx now 5, the score text (104) goes below divider 103.
        relativeParams2.addRule(RelativeLayout.BELOW, 100 + corridx - 2);
        textView.setLayoutParams(relativeParams2);
        layout.addView(textView);

    	// 区切り線
    	layout.addView(createDivider(100 + corridx, 100 + corridx - 1));
    	corridx++;

    	// ボタン１
    	String localizedMessage = (String) getText(R.string.score_send);
    	Button button = new Button(this);
    	button.setId(100 + corridx);
    	button.setTextSize(36);
    	button.setText(localizedMessage);
    	// onClick treats tag "100" as the send request, and no column tag reaches 100.
    	button.setTag("100");
    	button.setOnClickListener(this);
    	RelativeLayout.LayoutParams relativeParams4 = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	relativeParams4.addRule(RelativeLayout.BELOW, 100 + corridx - 1);
    	button.setLayoutParams(relativeParams4);
    	layout.addView(button);
    }

	/**
	 * Builds a cell-wide green button with the given id and tag, placed below belowId and handled
	 * by this activity's onClick. It is used for the first button of each row.
	 */
	private Button createButton(final String newText, final String newTag, int setId, int belowId)  {
        Button newButton = new Button(this);
        newButton.setId(setId);
        newButton.setTextSize(20);
        newButton.setText(newText);
        newButton.setTag(newTag);
        newButton.setTextColor(Color.rgb(0, 255, 0));
        newButton.setOnClickListener(this);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                cellWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.BELOW, belowId);
        newButton.setLayoutParams(relativeParams);
        return newButton;
	}

	/**
	 * Same as createButton with an added RIGHT_OF rule, which chains each button to the one before
	 * it in its row.
	 */
	private Button createChainedButton(final String newText, final String newTag, int setId, int belowId, int toRightOf)  {
        Button newButton = new Button(this);
        newButton.setId(setId);
        newButton.setTextSize(20);
        newButton.setText(newText);
        newButton.setTag(newTag);
        newButton.setTextColor(Color.rgb(0, 255, 0));
        newButton.setOnClickListener(this);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                cellWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.BELOW, belowId);
        relativeParams.addRule(RelativeLayout.RIGHT_OF, toRightOf);
        newButton.setLayoutParams(relativeParams);
        return newButton;
	}

	/**
	 * Inflates the divider layout and stretches it across the parent, below the view with id
	 * below. The padding adds 10 pixels on each side.
	 */
	private ImageView createDivider(int setId, int below)  {
        ImageView newImageView = (ImageView) View.inflate(this, R.layout.divider, null);
        newImageView.setId(setId);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.BELOW, below);
        newImageView.setLayoutParams(relativeParams);
        newImageView.setPadding(10, 10, 10, 10);
        return newImageView;
	}

	// 他クラスからアンスクランブル処理を利用するための窓口
	static String unscramble(final byte[] bytes)  {
		return unscrambleToString(bytes);
	}

	/**
	 * The array slot comes from the view id, so ids 10 to 16 fill slots 1 to 7. The field is
	 * placed below button 1 and to the right of toRightOf, then stored and returned for adding to
	 * the layout.
	 */
	private EditText createInputField(final String newText, final String newTag, int setId, int below, int toRightOf)  {
        inputFields[setId - 9] = new EditText(this);
        inputFields[setId - 9].setFilters(inputFilters);
        inputFields[setId - 9].setId(setId);
        inputFields[setId - 9].setTextSize(20);
        inputFields[setId - 9].setText(newText, TextView.BufferType.NORMAL);
        inputFields[setId - 9].setTag(newTag);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                cellWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.BELOW, 1);
        relativeParams.addRule(RelativeLayout.RIGHT_OF, toRightOf);
        inputFields[setId - 9].setLayoutParams(relativeParams);
        return inputFields[setId - 9];
	}

	/**
	 * Rereads every field and converts each single character back to its alphabet index, with
	 * anything else becoming 3. It then joins the eight characters into JapanLib.initials. For
	 * example, fields "A", "", "b" and five "_" give "A_b_____".
	 */
	private void readInputs()  {
		for ( int index = 0 ; index < 8 ; index++ )  {
			String textAt = inputFields[index].getText().toString();
			// イニシャル文字列
			charIndexes[index] = 3;
			if ( textAt.length() == 1 )  {
				for ( int index2 = 0 ; index2 < alphabetLength ; index2++ )  {
					if ( textAt.equals("-*+_!0123456789?abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(index2, index2+1)) )  {
						charIndexes[index] = index2;
						break;
					}
				}
			}
		}
        String initials = "";
        for ( int index3 = 0 ; index3 < 8 ; index3++ )  {
        	initials += "-*+_!0123456789?abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(charIndexes[index3], charIndexes[index3] + 1);
        }
        JapanLib.initials = initials;
        if ( initials.length() == 0 )  {
        	JapanLib.initials = "???_____";
        }
	}

	// 文字列をスクランブルしてバイト列に変換
	private final static byte[] scrambleToBytes(final String aString)  {
		// XORs each encoded byte with a 51-entry key that restarts every 51 bytes, so input byte
		// 51 uses key entry 0 again. The output has the same length as the encoded input.
		byte[] theKey = {
			40, 47, 54, 61, 68, 75, 82, 89, 96, 103, 13, 20, 27, 34, 41, 48, 55,
			62, 69, 76, 83, 90, 97, 104, 14, 21, 28, 35, 42, 49, 56, 63, 70, 77,
			84, 91, 98, 105, 15, 22, 29, 36, 43, 50, 57, 64, 71, 78, 85, 92, 99 };
		byte[] temp;
		try {
			// If the named charset is reported unsupported, the platform default charset is used
			// instead.
			temp = aString.getBytes(new String(new byte[] {}));
		} catch (UnsupportedEncodingException error1) {
			temp = aString.getBytes();
		}
		byte[] chars = new byte[temp.length];
		int index2 = 0;
		for ( int index = 0 ; index < temp.length ; index++ )  {
			chars[index] = (byte)(temp[index] ^ theKey[index2]);
			index2++;
			if ( index2 > 50 )  {
				index2 = 0;
			}
		}
		return chars;
	}

	// バイト列をアンスクランブルして文字列に変換
	private final static String unscrambleToString(final byte[] bytes)  {
		byte[] chars = new byte[bytes.length];
		// The key starts at 12, rises by one per byte and wraps from 120 back to 12, so it repeats
		// every 109 bytes. For example, bytes 0, 1 and 109 are XORed with 12, 13 and 12.
		byte theKey = 12;
		String result = "";
		for ( int index = 0 ; index < bytes.length ; index++ )  {
			chars[index] = (byte)(bytes[index] ^ theKey);
			theKey++;
			if ( theKey > 120 )  {
				theKey = 12;
			}
		}
		try {
			// Decoding uses the same charset fallback as scrambleToBytes.
			result = new String(chars,new String(new byte[] {}));
		} catch (UnsupportedEncodingException error2) {
			result = new String(chars);
		}
		return result;
	}

	// チェックサムを計算
	private final static int computeChecksum(final String theString)  {
		byte[] temp;
		try {
			temp = theString.getBytes(new String(new byte[] {}));
		} catch (UnsupportedEncodingException error1) {
			temp = theString.getBytes();
		}
		// Adds the signed encoded bytes to a start value of 75, so bytes above 127 subtract. If
		// the running total exceeds 99999999, it restarts at 0. For example, the digits "120" (49,
		// 50, 48) give 75 + 147 = 222.
		int checksum = 75;
		for ( int index = 0 ; index < temp.length ; index++ )  {
			checksum += temp[index];
			if ( checksum > 99999999 )  {
				checksum = 0;
			}
		}
		return checksum;
	}

	@Override
	public void onClick(View view) {
		// Tag 100 sends, tags 0 to 7 step that column forward, and tags 16 and above step column
		// tag - 16 backward. Tags 8 to 15 fall through and do nothing.
		int index = Integer.parseInt((String) view.getTag());
		if ( index == 100 )  {
        	// スコア送信処理
			readInputs();
	    	// Preset to 2, so the caller gets RESULT_CANCELED unless resultStatus is 0 once the
	    	// submit thread has finished.
	    	resultStatus = 2;
        	resultText = "";
    		// If the charset is reported unsupported, the catch blocks leave the previous JapanLib
    		// string in place.
    		byte[] scrambledScore = Score.scrambleToBytes(JapanLib.scoreToSend);
    		try {
				JapanLib.scrambledScore = new String(scrambledScore, Score.unscrambleToString(new byte[] {}));
			} catch (UnsupportedEncodingException error1) {
			}
    		// The checksum is taken on the plain score text, written as decimal digits and then
    		// scrambled like the score.
    		byte[] checksumString = Score.scrambleToBytes(String.valueOf(Score.computeChecksum(JapanLib.scoreToSend)));
    		try {
				JapanLib.scrambledCheck = new String(checksumString,Score.unscrambleToString(new byte[] {}));
			} catch (UnsupportedEncodingException error1) {
			}
        	// Not cancelable, so the dialog stays up until the result handling below dismisses it.
        	progressDialog = new ProgressDialog(this);
        	progressDialog.setTitle(getText(R.string.app_name));
        	progressDialog.setMessage(getText(R.string.score_sending));
        	progressDialog.setIndeterminate(false);
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	progressDialog.setIcon(R.drawable.icon);
        	progressDialog.setCancelable(false);
        	progressDialog.show();
    		ScoreSubmitThread thread = new ScoreSubmitThread(this);
            thread.start();
            // 送信の終了は別スレッドで待ち、結果の処理は UI スレッドで行う
            new Thread(() -> {
			try {
				// An interrupted join is swallowed, and the result handling still runs with
				// whatever resultStatus holds.
				thread.join();
			} catch (Exception error) {
			}
            runOnUiThread(() -> {
            // The isShowing check covers a dialog that is already gone when this runs.
            if (progressDialog.isShowing()) {
            	progressDialog.dismiss();
            }
			Intent intent = new Intent();
        	// Both outcomes return resultText under the same extra key, and only the result code
        	// differs.
        	if ( resultStatus == 0 )  {
        		intent.putExtra("REQUEST_SCORE_TEXT", (CharSequence) resultText);
        		setResult(Activity.RESULT_OK, intent);
        	} else {
        		intent.putExtra("REQUEST_SCORE_TEXT", (CharSequence) resultText);
        		setResult(Activity.RESULT_CANCELED, intent);
        	}
        	finish();
            });
            }).start();
		} else if ( index < 8 )  {
	        // イニシャル文字列
	        String s = inputFields[index].getText().toString();
			// Uses the same lookup as readInputs, then advances one position with wrap-around. For
			// example, "Z" (67) becomes "-" (0), and an empty or unknown field starts from 3 and
			// becomes "!" (4).
			charIndexes[index] = 3;
			if ( s.length() == 1 )  {
				for ( int index2 = 0 ; index2 < alphabetLength ; index2++ )  {
					if ( s.equals("-*+_!0123456789?abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(index2, index2+1)) )  {
						charIndexes[index] = index2;
						break;
					}
				}
			}
			charIndexes[index]++;
			if ( charIndexes[index] >= alphabetLength )  {
				charIndexes[index] = 0;
			}
			String s2 = "-*+_!0123456789?abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(charIndexes[index], charIndexes[index] + 1);
			inputFields[index].setText(s2);
		} else if ( index >= 16 )  {
	        // イニシャル文字列
	        String s = inputFields[index - 16].getText().toString();
			// Mirrors the "+" case for column index - 16, stepping back with wrap-around. For
			// example, "-" (0) becomes "Z" (67), and an empty field starts from 3 and becomes "+"
			// (2).
			charIndexes[index - 16] = 3;
			if ( s.length() == 1 )  {
				for ( int index2 = 0 ; index2 < alphabetLength ; index2++ )  {
					if ( s.equals("-*+_!0123456789?abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(index2, index2+1)) )  {
						charIndexes[index - 16] = index2;
						break;
					}
				}
			}
			charIndexes[index - 16]--;
			if ( charIndexes[index - 16] < 0 )  {
				charIndexes[index - 16] = alphabetLength - 1;
			}
			String s2 = "-*+_!0123456789?abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(charIndexes[index - 16], charIndexes[index - 16] + 1);
			inputFields[index - 16].setText(s2);
		}
	}

	@Override
    protected void onDestroy()  {
        super.onDestroy();
        // Reading the fields here keeps the chosen initials in JapanLib even when the screen is
        // left without sending.
        this.readInputs();
    }
}
