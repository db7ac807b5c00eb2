/*
 * Shows a centred dialog-style panel with a title, an HTML message and one or two buttons over a
 * dimmed, full-screen backdrop. Callers build the launch Intent with createIntent, whose extras
 * supply the title, message, type and url. onCreate reads those extras, computes pixel sizes,
 * builds the view tree and loads the message into a WebView. The entrance animation waits until
 * both show() has been called and the page has finished loading, whichever happens last. Closing
 * runs a chained exit animation and ends in finish().
 */
package jp.co.bradavio.AIBeaconSDK;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

public class AINotificationWindow extends Activity {
	private static final String TAG = AINotificationWindow.class.getSimpleName();

	private final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
	private final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

	/**
	 * View ids must be distinct so the RelativeLayout rules can refer to each view. Buttons take
	 * BUTTON_ID + index, so two buttons get 3 and 4 and never clash with the title (1) or the
	 * message (2).
	 */
	private static final int TITLE_LABEL_ID      = 1;
	private static final int MESSAGE_VIEW_ID     = 2;
	private static final int BUTTON_ID           = 3;

	/**
	 * Base URL given to loadDataWithBaseURL. onPageFinished and shouldOverrideUrlLoading compare
	 * against it to tell the panel's own page apart from links inside the message.
	 */
	private static final String MESSAGE_URI = "aibeaconsdk:notification_window_message";

	/**
	 * Only the backdrop tap checks this flag. onCreate sets it to false, and the back key hides
	 * the window regardless of it.
	 */
	public boolean cancelable = true;

	/**
	 * Multiplier used by dpToPx. It keeps 1.0 until onCreate replaces it with the display's
	 * scaledDensity, so any conversion before that point is unscaled.
	 */
	private float m_scale = 1.0f;
	private int m_screenWidth;
	private int m_screenHeight;

	private int m_width                       = 288;
	/**
	 * Integer division gives 288 / 16 = 18, and 18 * 9 = 162.
	 */
	private int m_height                      = (m_width / 16) * 9;

	private String m_title = "";
	private String m_message = "";
	private ArrayList<String> m_buttonTitles = new ArrayList<String>();
	private ArrayList<OnClickListener> m_buttonActions = new ArrayList<>();

	private int m_baseViewBackgroundColor;
	private Margin m_baseViewMargin;

	private int m_notificationViewWidth;
	private int m_notificationViewHeight;
	private int m_notificationViewBackgroundColor;

	private int m_titleViewBackgroundColor;
	private int m_titleLabelWidth;
	private int m_titleLabelHeight;
	private Margin m_titleLabelMargin;
	private Font m_titleFont;
	private int m_titleColor;

	private int m_messageViewWidth;
	private int m_messageViewHeight;
	private int m_messageViewMaxHeight;
	private Font m_messageFont;
	private Margin m_messageViewMargin;
	private String m_messageHtmlTemplate;
	/**
	 * Set once the message view's height has been checked against the maximum, so the cap in the
	 * pre-draw listener is applied a single time.
	 */
	private boolean m_adjustedMessageViewHeight = false;
	/**
	 * m_isLoadedMessage and m_toShow together gate _show(): each side checks the other, so the
	 * animation starts once both are true, in either order.
	 */
	private boolean m_isLoadedMessage = false;

	private Button[] m_buttons;
	private Margin m_buttonMargin;
	private int m_buttonWidth;
	private int m_buttonHeight;
	private int m_buttonTitleColorNormal;
	private int m_buttonTitleColorHighlighted;
	private int m_buttonBackgroundColorNormal;
	private int m_buttonBackgroundColorHighlighted;
	private Font m_buttonTitleFont;
	private int m_buttonCornerRadius;
	private int m_buttonBorderColor;
	private int m_buttonBorderWidth;

	private FrameLayout m_baseView;
	private RelativeLayout m_notificationView;
	private View m_titleView;
	private TextView m_titleLabel;
	private WebView m_messageView;

	private boolean m_toShow = false;

	/**
	 * Text style applied through setTextSize(sizeUnit, size). Sizes are in sp unless sizeUnit is
	 * changed.
	 */
	class Font {
		Typeface typeface = Typeface.DEFAULT;
		int sizeUnit = TypedValue.COMPLEX_UNIT_SP;
		float size = 16.0f;
		String fontFeatureSettings;

		Font(Typeface typeface, float size) {
			this.typeface = typeface;
			this.size = size;
		}
	}

	/**
	 * Margins are stored in top, right, bottom, left order. Android's setMargins takes left, top,
	 * right, bottom, so every caller reorders the fields.
	 */
	class Margin {
		int top = 0;
		int right = 0;
		int bottom = 0;
		int left = 0;

		Margin(int top, int right, int bottom, int left) {
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			this.left = left;
		}
	}

	static Intent createIntent(Context context) {
		return createIntent(context, null);
	}

	/**
	 * A null bundle adds no extras. NEW_TASK lets a non-Activity context start this activity, and
	 * NO_ANIMATION together with onPause's overridePendingTransition suppresses the system
	 * transition.
	 */
	static Intent createIntent(Context context, Bundle data) {
		AIDefines.logD(TAG + "#createIntent: data = " + data);
		Intent intent = new Intent(context, AINotificationWindow.class);
		if (data != null) {
			intent.putExtras(data);
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		return intent;
	}

	/**
	 * Adds 0.5 before truncating, which rounds non-negative values to the nearest pixel. With a
	 * scale of 1.5, 18 dp gives 27.0 + 0.5 = 27.5, which truncates to 27.
	 */
	private int dpToPx(int dp) {
		return (int) ((dp * m_scale) + 0.5f);
	}

	/**
	 * Records the request and animates immediately only if the page has already loaded. Otherwise
	 * onPageFinished calls _show() later.
	 */
	private void show() {
		AIDefines.logD(TAG + "#show");

		m_toShow = true;
		if (m_isLoadedMessage) {
			_show();
		}
	}

	/**
	 * Timeline: the backdrop fades in over 0–200 ms. From 160 ms the panel fades in and grows from
	 * 0.5 to 1.04 scale until 350 ms. It then shrinks to 0.95 over 130 ms and settles at 1.0 over
	 * 110 ms, about 590 ms in all.
	 */
	private void _show() {
		AIDefines.logD(TAG + "#_show");

		// The backdrop was left at alpha 0 in onCreate, so its alpha must be restored before the
		// fade-in is visible.
		m_baseView.setAlpha(1f);
		AlphaAnimation bgAnimationIn = new AlphaAnimation(0f, 1f);
		bgAnimationIn.setDuration(200);
		bgAnimationIn.setStartOffset(0);
		bgAnimationIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		m_baseView.startAnimation(bgAnimationIn);

		// false lets each child keep its own interpolator, so the scale step accelerates while the
		// fade keeps the default.
		final AnimationSet windowAnimationIn = new AnimationSet(false);

		AlphaAnimation aAnimationIn = new AlphaAnimation(0f, 1f);
		aAnimationIn.setDuration(190);
		aAnimationIn.setStartOffset(160);
		aAnimationIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The overshoot steps are chained from the fade's end callback, so each one starts
				// only after the previous one has finished.
				final ScaleAnimation s2AnimationOut = new ScaleAnimation(
						1.04f, 0.95f,
						1.04f, 0.95f,
						ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
						ScaleAnimation.RELATIVE_TO_SELF, 0.5f
				);
				s2AnimationOut.setDuration(130);
				s2AnimationOut.setStartOffset(0);
				s2AnimationOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {

						final ScaleAnimation s3AnimationOut = new ScaleAnimation(
								0.95f, 1f,
								0.95f, 1f,
								ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
								ScaleAnimation.RELATIVE_TO_SELF, 0.5f
						);
						s3AnimationOut.setDuration(110);
						s3AnimationOut.setStartOffset(0);
						s3AnimationOut.setInterpolator(new DecelerateInterpolator());
						s3AnimationOut.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}
						});
						m_notificationView.startAnimation(s3AnimationOut);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});

				m_notificationView.startAnimation(s2AnimationOut);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		windowAnimationIn.addAnimation(aAnimationIn);

		ScaleAnimation s1AnimationIn = new ScaleAnimation(
				0.5f, 1.04f,
				0.5f, 1.04f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f
		);
		s1AnimationIn.setDuration(190);
		s1AnimationIn.setStartOffset(160);
		s1AnimationIn.setInterpolator(new AccelerateInterpolator());
		windowAnimationIn.addAnimation(s1AnimationIn);

		m_notificationView.startAnimation(windowAnimationIn);
	}

	/**
	 * Timeline: the panel grows from 1.0 to 1.04 over 120 ms. It then fades out and shrinks to 0.5
	 * over 190 ms, ending around 310 ms. The backdrop fades from 320 to 520 ms, and finish() runs
	 * at its end.
	 */
	private void hide() {
		AIDefines.logD(TAG + "#hide");

		// base animation out
		AlphaAnimation bgAnimationOut = new AlphaAnimation(1f, 0f);
		bgAnimationOut.setDuration(200);
		// The 320 ms offset delays the backdrop fade until the panel's two exit steps (120 + 190
		// ms) are done.
		bgAnimationOut.setStartOffset(320);
		final Activity activity = this;
		bgAnimationOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// A view reverts to its own properties when an animation ends, so alpha is pinned
				// at 0 to stop the backdrop flashing back before finish() takes effect.
				m_baseView.setAlpha(0f);
				activity.finish();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		m_baseView.startAnimation(bgAnimationOut);

		// window animation out
		ScaleAnimation s1AnimationOut = new ScaleAnimation(
				1f, 1.04f,
				1f, 1.04f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f
		);
		s1AnimationOut.setDuration(120);
		s1AnimationOut.setStartOffset(0);
		s1AnimationOut.setInterpolator(new DecelerateInterpolator());
		s1AnimationOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				AnimationSet windowAnimationOut = new AnimationSet(false);

				AlphaAnimation aAnimationOut = new AlphaAnimation(1f, 0f);
				aAnimationOut.setDuration(190);
				aAnimationOut.setStartOffset(0);
				aAnimationOut.setInterpolator(new AccelerateInterpolator());
				aAnimationOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Same reason as the backdrop: without this the panel would reappear at
						// full opacity after the fade.
						m_notificationView.setAlpha(0f);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				windowAnimationOut.addAnimation(aAnimationOut);

				ScaleAnimation s1AnimationOut = new ScaleAnimation(
						1.04f, 0.5f,
						1.04f, 0.5f,
						ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
						ScaleAnimation.RELATIVE_TO_SELF, 0.5f
				);
				s1AnimationOut.setDuration(190);
				s1AnimationOut.setStartOffset(0);
				s1AnimationOut.setInterpolator(new AccelerateInterpolator());
				windowAnimationOut.addAnimation(s1AnimationOut);

				m_notificationView.startAnimation(windowAnimationOut);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		m_notificationView.startAnimation(s1AnimationOut);
	}

	/**
	 * Applies colours, fonts, margins and relative positions to views already added in onCreate.
	 * It expects m_buttons, the title and the message view to exist, and runs once per creation.
	 */
	private void adjustViews() {
		AIDefines.logD(TAG + "#adjustViews");

		m_baseView.setBackgroundColor(m_baseViewBackgroundColor);
		m_notificationView.setBackgroundColor(m_notificationViewBackgroundColor);

		RelativeLayout.LayoutParams tp = (RelativeLayout.LayoutParams) m_titleLabel.getLayoutParams();
		// Margin fields are reordered here into setMargins' left, top, right, bottom order.
		tp.setMargins(m_titleLabelMargin.left, m_titleLabelMargin.top, m_titleLabelMargin.right, m_titleLabelMargin.bottom);
		m_titleLabel.setLayoutParams(tp);
		m_titleLabel.setTypeface(m_titleFont.typeface);
		m_titleLabel.setTextSize(m_titleFont.sizeUnit, m_titleFont.size);
		m_titleLabel.setTextColor(m_titleColor);

		RelativeLayout.LayoutParams mp = (RelativeLayout.LayoutParams) m_messageView.getLayoutParams();
		// Places the message under the title label; the title's id is set in onCreate for this
		// rule.
		mp.addRule(RelativeLayout.BELOW, m_titleLabel.getId());
		mp.setMargins(m_messageViewMargin.left, m_messageViewMargin.top, m_messageViewMargin.right, m_messageViewMargin.bottom);
		m_messageView.setLayoutParams(mp);

		// With two buttons each takes half the panel plus both borders: at scale 2, a 576 px panel
		// gives 288 + 2 = 290. Otherwise the full width from onCreate gets the same 2 px added,
		// e.g. 578.
		if (m_buttonTitles.size() == 2) {
			m_buttonWidth = (m_notificationViewWidth / 2) + (m_buttonBorderWidth * 2);
		} else {
			// This adds onto the stored value, so a second call would widen the button again.
			m_buttonWidth += (m_buttonBorderWidth * 2);
		}
		Button beforeButton = null;
		for (int i = 0; i < m_buttons.length; i++) {
			Button button = m_buttons[i];

			RelativeLayout.LayoutParams bp = new RelativeLayout.LayoutParams(m_buttonWidth, m_buttonHeight);
			// The first button goes under the message. With at most two buttons, the second sits
			// to the right of the first with aligned tops; with more, each button stacks below the
			// previous one.
			if (i == 0) {
				bp.addRule(RelativeLayout.BELOW, m_messageView.getId());
			} else {
				if (m_buttons.length <= 2) {
					bp.addRule(RelativeLayout.ALIGN_TOP, beforeButton.getId());
					bp.addRule(RelativeLayout.RIGHT_OF, beforeButton.getId());
				} else {
					bp.addRule(RelativeLayout.BELOW, beforeButton.getId());
				}
			}
			bp.setMargins(m_buttonMargin.left, m_buttonMargin.top, m_buttonMargin.right, m_buttonMargin.bottom);
			button.setLayoutParams(bp);
			button.setTextColor(m_buttonTitleColorNormal);
			button.setBackgroundColor(m_buttonBackgroundColorNormal);
			button.setTypeface(m_buttonTitleFont.typeface);
			button.setTextSize(m_buttonTitleFont.sizeUnit, m_buttonTitleFont.size);

			beforeButton = button;
		}
	}

	/**
	 * Order matters here: extras and button lists are read first, then sizes, then the views.
	 * adjustViews needs m_buttons filled, and show() needs m_baseView and the message view to
	 * exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final AINotificationWindow activity = this;

		// extras 確認
		int type = 0;
		String url = "";
		// A missing extras bundle is replaced by an empty one, so the loop simply runs zero times
		// and the defaults stay.
		Bundle extras = (getIntent().getExtras() != null) ? getIntent().getExtras() : new Bundle();
		AIDefines.logD(TAG + "#onCreate: extras = " + extras);
		Set<String> keys = extras.keySet();
		for (String key : keys) {
			Object obj = extras.get(key);
			String className = obj.getClass().getSimpleName();
			AIDefines.logD(TAG + "#onCreate: extras: " + key + " = " + obj + " (" + className + ")");

			if (key.equals("title")) {
				m_title = AIUtils.uncheckedCast(obj);
			} else if (key.equals("message")) {
				m_message = AIUtils.uncheckedCast(obj);
			} else if (key.equals("buttons")) {
				String[] buttonTitles = AIUtils.uncheckedCast(obj);
				for (int i = 0; i < buttonTitles.length; i++) {
				}
			} else if (key.equals("type")) {
				// The value is parsed from its string form, so an extra of 2 or "2" both give type
				// 2. A non-numeric string throws NumberFormatException.
				type = new Integer(obj.toString());
			} else if (key.equals("url")) {
				url = AIUtils.uncheckedCast(obj);
			}
		}
		// With no url extra this parses the empty string; the URI is used only by the type-2
		// button.
		final Uri uri = Uri.parse(url);

		//
		cancelable = false;
		// The first button is always present and only starts the exit animation.
		m_buttonTitles.add("\u9589\u3058\u308b");
		m_buttonActions.add(new OnClickListener() {
			@Override
			public void onClick(View view) {
				AIDefines.logD(TAG + "#onClick: view = " + view);
				// The tag set when the button was created is its index in m_buttons, so here it is
				// 0; it is used only for logging.
				int buttonIndex = AIUtils.objectToInt(((Button) view).getTag(), -1);
				AIDefines.logD(TAG + "#onClick: buttonIndex = " + buttonIndex);

				activity.hide();
			}
		});
		// type 2: a second button opens the URL
		if (type == 2) {
			m_buttonTitles.add("\u8a73\u7d30");
			m_buttonActions.add(new OnClickListener() {
				@Override
				public void onClick(View view) {
					AIDefines.logD(TAG + "#onClick: view = " + view);
					int buttonIndex = AIUtils.objectToInt(((Button) view).getTag(), -1);
					AIDefines.logD(TAG + "#onClick: buttonIndex = " + buttonIndex);

					// On ActivityNotFoundException nothing is opened, but the window still closes.
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						activity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// 開けるアプリが無いURLは何もしない
					}
					activity.hide();
				}
			});
		}

		//
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		m_screenWidth = size.x;
		m_screenHeight = size.y;
		AIDefines.logD(TAG + "#onCreate: screen size = " + m_screenWidth + ", " + m_screenHeight);

		//
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		// scaledDensity includes the user's font-scale setting, so every dp size below also grows
		// with larger system text.
		m_scale = metrics.scaledDensity;
		AIDefines.logD(TAG + "#onCreate: scale = " + m_scale);

		//
		m_width                                = 288;
		m_height                               = (m_width / 16) * 9;
		AIDefines.logD(TAG + "#onCreate: size = " + m_width + ", " + m_height);

		// All-zero margins; only the dp conversion is applied.
		m_baseViewMargin                       = new Margin(dpToPx(0), dpToPx(0), dpToPx(0), dpToPx(0));
		m_baseViewBackgroundColor              = AIUtils.colorByRgba(0.0f, 0.0f, 0.0f, 0.4f);

		// At scale 2 the 288 dp panel is 576 px wide; its height wraps its content.
		m_notificationViewWidth                = dpToPx(m_width);
		m_notificationViewHeight               = WRAP_CONTENT;
		m_notificationViewBackgroundColor      = AIUtils.colorByRgba(0.9647f, 0.9647f, 0.9647f, 1f);

		m_titleLabelMargin                     = new Margin(dpToPx(18), dpToPx(6), dpToPx(4), dpToPx(6));
		m_titleLabelWidth                      = MATCH_PARENT;
		m_titleLabelHeight                     = WRAP_CONTENT;
		m_titleViewBackgroundColor             = Color.TRANSPARENT;
		m_titleFont                            = new Font(Typeface.DEFAULT_BOLD, 20);
		m_titleColor                           = Color.BLACK;

		m_messageViewMargin                    = new Margin(dpToPx(0), dpToPx(12), dpToPx(18), dpToPx(12));
		// Width minus 12 dp on each side: at scale 2, 576 − 24 − 24 = 528 px. The same value is
		// written into the HTML viewport.
		m_messageViewWidth                     = m_notificationViewWidth - m_messageViewMargin.left - m_messageViewMargin.right;
		m_messageViewHeight                    = WRAP_CONTENT;
		// Cap used by the pre-draw listener: at scale 2, 215 dp is 430 px.
		m_messageViewMaxHeight                 = dpToPx(215);
		m_messageFont                          = new Font(Typeface.DEFAULT, 16);
		// The %%…%% placeholders are replaced in onCreate before loading. The style rules block
		// text selection and the long-press callout, and telephone-number detection is turned off.
		m_messageHtmlTemplate                  =
				  "<!DOCTYPE html>"
				+ "<html lang='ja'>"
				+ "<head>"
				+ "<meta charset='utf-8'>"
				+ "<meta name='viewport' content='width=%%viewport-width%%,initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no'>"
				+ "<meta name='format-detection' content='telephone=no'>"
				+ "<style type='text/css'>"
				+ "*{-webkit-user-select:none;-webkit-touch-callout:none;}"
				+ "body{margin:0;padding:0;font-family:'%%font-family%%';font-size:%%font-size%%px;}"
				+ "</style>"
				+ "</head>"
				+ "<body><div id='contents'>%%message%%</div></body>"
				+ "</html>";

		m_buttonMargin                         = new Margin(dpToPx(0), dpToPx(0), dpToPx(0), dpToPx(0));
		// Full panel width, since the button margins are zero. adjustViews adds the borders or
		// halves the width for two buttons.
		m_buttonWidth                          = m_notificationViewWidth  - m_buttonMargin.left - m_buttonMargin.right;
		m_buttonHeight                         = dpToPx(44);
		m_buttonTitleColorNormal               = AIUtils.colorByRgba(0.0000f, 0.3490f, 0.9803f, 1.0f);
		m_buttonTitleColorHighlighted          = AIUtils.colorByRgba(0.0000f, 0.3490f, 0.9803f, 1.0f);
		m_buttonBackgroundColorNormal          = Color.TRANSPARENT;
		m_buttonBackgroundColorHighlighted     = AIUtils.colorByRgba(0.0f, 0.0f, 0.0f, 0.1f);
		m_buttonTitleFont                      = new Font(Typeface.DEFAULT, 16);
		m_buttonCornerRadius                   = 0;
		m_buttonBorderColor                    = AIUtils.colorByRgba(0.8862f, 0.8862f, 0.8980f, 1.0f);
		m_buttonBorderWidth                    = 1;

		// activity
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

		//
		m_baseView = new FrameLayout(this);
		// The backdrop fills the screen, so this receives taps outside the panel; it closes only
		// when cancelable is true.
		m_baseView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				AIDefines.logD(TAG + "#onClick: view = " + view);
				AIDefines.logD(TAG + "#onClick: cancelable = " + cancelable);

				if (activity.cancelable) {
					activity.hide();
				}
			}
		});
		// Kept invisible until _show() runs, so nothing appears before the message page has
		// loaded.
		m_baseView.setAlpha(0f);
		setContentView(m_baseView);

		//
		m_notificationView = new RelativeLayout(this);
		// Fixed pixel width, wrap-content height, centred in the backdrop.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(m_notificationViewWidth, m_notificationViewHeight, Gravity.CENTER);
		// A click listener makes the panel clickable, so taps inside it are consumed here instead
		// of reaching the backdrop's closing listener.
		m_notificationView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				AIDefines.logD(TAG + "#onClick: view = " + view);
			}
		});
		m_baseView.addView(m_notificationView, layoutParams);


		// title view
		m_titleLabel = new TextView(AINotificationWindow.this);
		m_titleLabel.setId(TITLE_LABEL_ID);
		m_titleLabel.setGravity(Gravity.CENTER);
		m_titleLabel.setText(m_title);
		m_titleLabel.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(m_titleLabelWidth, m_titleLabelHeight);
		m_notificationView.addView(m_titleLabel, labelParams);

		// message view
		m_messageView = new WebView(this);
		m_messageView.setId(MESSAGE_VIEW_ID);
		m_messageView.setBackgroundColor(Color.TRANSPARENT);
		m_messageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// The template is filled in place with the pixel viewport width, the typeface's string
		// form and the font size as a float, e.g. "16.0".
		m_messageHtmlTemplate = m_messageHtmlTemplate.replace("%%viewport-width%%", String.valueOf(m_messageViewWidth));
		m_messageHtmlTemplate = m_messageHtmlTemplate.replace("%%font-family%%", m_messageFont.typeface.toString());
		m_messageHtmlTemplate = m_messageHtmlTemplate.replace("%%font-size%%", String.valueOf(m_messageFont.size));
		// The message is inserted as raw HTML before line breaks are converted, so only its
		// newlines become <br>. In "a\r\nb", \n fails at the \r, then \r\n matches, giving a
		// single <br>.
		String html = m_messageHtmlTemplate
				.replace("%%message%%", m_message)
				.replaceAll("\n|\r\n|\r", "<br>");
		m_messageView.loadDataWithBaseURL(MESSAGE_URI, html, "text/html", "UTF-8", null);
		// Consuming long presses, together with setLongClickable(false), keeps the WebView's
		// selection and context behaviour from starting.
		m_messageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return true;
			}
		});
		m_messageView.setLongClickable(false);
		m_adjustedMessageViewHeight = false;
		// Runs before each draw. The first time the message has a non-zero measured height, any
		// height above the maximum is clamped; later growth is not checked again.
		m_messageView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {

						int currentHeight = m_messageView.getMeasuredHeight();
						if (!m_adjustedMessageViewHeight && currentHeight != 0) {

							AIDefines.logD(TAG + "#onPreDraw: m_messageView: height = " + currentHeight + ", maxHeight = " + m_messageViewMaxHeight);

							if (currentHeight > m_messageViewMaxHeight) {

								RelativeLayout.LayoutParams mp = (RelativeLayout.LayoutParams) m_messageView.getLayoutParams();
								mp.height = m_messageViewMaxHeight;

								m_messageView.setLayoutParams(mp);
								AIDefines.logD(TAG + "#onPreDraw: m_messageView: adjusted height = " + mp.height);
							}

							m_adjustedMessageViewHeight = true;
						}

						// Returning true lets the current frame draw even when the layout params
						// were just changed.
						return true;
					}
				}
		);

		// Replacing the client keeps navigation inside this code: the panel's own page flags the
		// load, and other URLs go to an external app.
		m_messageView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				AIDefines.logD(TAG + "#onPageFinished: view = " + view + ", url = " + url);
				// Only the panel's own page counts as loaded. If show() already ran, the entrance
				// animation starts here.
				if (url.equals(MESSAGE_URI)) {
					m_isLoadedMessage = true;
					if (m_toShow) {
						activity._show();
					}
				}
			}

			// Returning true stops the WebView from loading the link itself. For any URL other
			// than MESSAGE_URI, an ACTION_VIEW intent is sent instead, and failures are ignored.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				AIDefines.logD(TAG + "#shouldOverrideUrlLoading: view = " + view + ", url = " + url);

				boolean isOverride = true;
				if (url.equals(MESSAGE_URI)) {
					isOverride = false;
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						activity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// 開けるアプリが無いリンクは何もしない
					}
				}

				return isOverride;
			}
		});
		// Fixed width and wrap-content height; the pre-draw listener may later replace the height
		// with the cap.
		RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(m_messageViewWidth, m_messageViewHeight);
		m_notificationView.addView(m_messageView, messageParams);

		// buttons view
		int buttonCount = m_buttonTitles.size();
		m_buttons = new Button[buttonCount];
		for (int i = 0; i < buttonCount; i++) {
			Button button = new Button(this);
			// The index stored in the tag matches the button's position in m_buttonTitles and
			// m_buttonActions, so each title gets its own listener.
			button.setId(i + BUTTON_ID);
			button.setText(m_buttonTitles.get(i));
			button.setBackgroundColor(Color.TRANSPARENT);
			button.setTag(new Integer(i));
			button.setOnClickListener(m_buttonActions.get(i));
			m_notificationView.addView(button);
			m_buttons[i] = button;
		}

		//
		adjustViews();

		//
		show();
	}

	@Override
	protected void onDestroy() {
		AIDefines.logD(TAG + "#onDestroy");
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		AIDefines.logD(TAG + "#onWindowFocusChanged: hasFocus = " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onPause() {
		AIDefines.logD(TAG + "#onPause");
		super.onPause();

		// Disables the exit transition so only this window's own fade is seen.
		overridePendingTransition(0, 0);
	}

	/**
	 * Back always starts hide(), whatever cancelable is; the activity finishes once the backdrop
	 * fade ends. Other keys use the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AIDefines.logD(TAG + "#onKeyDown: keyCode = " + keyCode + ", KeyEvent = " + event);

		boolean result = true;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				AIDefines.logD(TAG + "#onKeyDown: cancelable = " + cancelable);
				this.hide();
				result = false;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}

		return result;
	}

	/**
	 * Reached from the backdrop fade's end callback in hide(), after both exit animations have
	 * run.
	 */
	@Override
	public void finish() {
		AIDefines.logD(TAG + "#finish");
		super.finish();
	}
}
