/*
 * A two-state toggle whose cursor image can be tapped or dragged along a container, resting at the
 * right end when checked and at the left end when unchecked. Taps and drag releases pass a target
 * state, through an optional interceptor, to changeChecked, which picks a direction and runs a
 * short translate animation from cursorMove. A TranslateAnimation only shifts drawing, so the
 * animation's end handler recomputes the cursor bounds, flips isChecked when the state really
 * changed, notifies the listener and posts a handler message that lays out the cursor and swaps
 * the background. Touch handling, layout and the animation all read and overwrite the shared bg_*
 * and cursor_* pixel bounds.
 */
package com.brinenix.hf.cet.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brinenix.hf.cet.R;

/**
 * 自定义开关类型
 *
 */
public class SwitchView extends LinearLayout implements View.OnClickListener {

  private Context context;
  /**
   * 开关控件容器，用于设置背景和边距
   */
  private RelativeLayout sv_container;

  /**
   * Left and right edges of the container, reread on every layout and in setChecked; they limit
   * how far the cursor can be dragged.
   */
  private int bg_left;
  private int bg_right;

  /**
   * 开关按钮
   */
  private ImageView iv_switch_cursor;

  /**
   * Current cursor bounds; each drag move rewrites them, and the animation end handler sets them
   * to the resting edge before the handler message applies them.
   */
  private int cursor_left;
  private int cursor_top;
  private int cursor_right;
  private int cursor_bottom;

  /**
   * Raw screen X at press and at release; a difference under DISTANCE pixels counts as a tap, not
   * a drag.
   */
  private float startX;
  private float endX;

  private static final float DISTANCE = 5f;
  /**
   * Last animation built by cursorMove; calculateIscheck clears it and checks it afterwards to
   * tell whether the interceptor switched state at once.
   */
  private Animation animation;

  private boolean isGestureEnable = true;

  /**
   * 原始布局是选中状态
   */
  private boolean isChecked = true;

  /**
   * 判断状态是否改变过
   */
  private boolean checkedChange = false;

  /**
   * 头部和背景之间的边距
   */
  private int margin = 1;

  /**
   * FLAG_MOVE_TRUE sends the cursor left to the unchecked end, and FLAG_MOVE_FALSE sends it right
   * to the checked end.
   */
  private static final int FLAG_MOVE_TRUE = 1;
  private static final int FLAG_MOVE_FALSE = 2;
  private int currentFlag = FLAG_MOVE_TRUE;

  /**
   * 自定义类的监听
   */
  private OnCheckedChangeListener onCheckedChangeListener;

  private StateChangeInterceptor interceptor;

  private static final int HANDLE_LAYOUT_CURSOR = 100;
  /**
   * The handler is created while the view is constructed, so its messages run on that thread; the
   * message applies the stored cursor bounds and the background for isChecked after an animation
   * ends.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == HANDLE_LAYOUT_CURSOR) {
        // 修改按钮坐标
        iv_switch_cursor.layout(cursor_left, cursor_top, cursor_right, cursor_bottom);

        if (isChecked) {
          sv_container.setBackgroundResource(R.drawable.bg_switch_on);
        } else {
          sv_container.setBackgroundResource(R.drawable.bg_switch_off);
        }
      }
    }
  };

  public SwitchView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    initView();
  }

  private void initView() {
    LayoutInflater layoutInflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = layoutInflater.inflate(R.layout.switch_view, this);

    // 这个视图的点击事件，控制整个布局的点击
    view.setOnClickListener(this);
    sv_container = (RelativeLayout) view.findViewById(R.id.sv_container);
    iv_switch_cursor = (ImageView) view.findViewById(R.id.iv_switch_cursor);
    // 禁用点击，禁止响应点击事件
    iv_switch_cursor.setClickable(false);
    // Touches are handled on the cursor itself; when the view is disabled or gestures are off,
    // false is returned and the event is not consumed.
    iv_switch_cursor.setOnTouchListener(new OnTouchListener() {
      // Raw X of the previous event, so each move shifts the cursor by the step since the last
      // event, not since the press.
      int lastX;

      public boolean onTouch(View v, MotionEvent event) {
        // 控件可用且允许手势时才处理触摸
        if (isEnabled() && isGestureEnable) {
          // 获取触摸动作
          switch (event.getAction()) {
            // A cancelled gesture settles the cursor like a drag release, on whichever side its
            // centre is.
            case MotionEvent.ACTION_CANCEL:
              calculateIscheck();
              break;
            case MotionEvent.ACTION_DOWN:
              startX = event.getRawX();
              lastX = (int) event.getRawX();
              cursor_left = v.getLeft();
              cursor_top = v.getTop();
              cursor_right = v.getRight();
              cursor_bottom = v.getBottom();
              break;
            case MotionEvent.ACTION_MOVE:
              int dx = (int) event.getRawX() - lastX;
              cursor_left = v.getLeft() + dx;
              cursor_right = v.getRight() + dx;
              // 修改边界值
              if (cursor_left <= bg_left + margin) {
                cursor_left = bg_left + margin;
                cursor_right = cursor_left + v.getWidth();
              }
              if (cursor_right >= bg_right - margin) {
                cursor_right = bg_right - margin;
                cursor_left = cursor_right - v.getWidth();
              }
              // 移动布局
              v.layout(cursor_left, cursor_top, cursor_right, cursor_bottom);
              lastX = (int) event.getRawX();

              // The background previews the release result, on when the cursor centre is past half
              // the container width; with width 100 (half 50) and a 40-wide cursor at left 20, the
              // centre is 40, so off.
              float half = (float) ((bg_right - bg_left) / 2.0);
              float half2 = (float) ((cursor_right - cursor_left) / 2.0);
              if (cursor_left + half2 > half) {
                sv_container.setBackgroundResource(R.drawable.bg_switch_on);
              } else {
                sv_container.setBackgroundResource(R.drawable.bg_switch_off);
              }

              break;
            case MotionEvent.ACTION_UP:
              endX = event.getRawX();
              // Movement under 5 pixels is handled as a tap and toggles through onClick, including
              // the interceptor.
              if (Math.abs(startX - endX) < DISTANCE) {
                // 当开关按钮使用的ImageView，则点击ImageView时不会触发父布局的触摸事件，所以需要在这里添加
                onClick(SwitchView.this);
              } else {
                calculateIscheck();
              }
              break;
          }
          return true;
        }
        return false;
      }
    });
  }

  /**
   * Every layout pass rereads the bounds and snaps the cursor to the end for the current state, so
   * a layout drops any dragged position.
   */
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // 获得背景的绘制位置
    bg_left = sv_container.getLeft();
    bg_right = sv_container.getRight();

    // 获得开关按钮的位置
    cursor_left = iv_switch_cursor.getLeft();
    cursor_top = iv_switch_cursor.getTop();
    cursor_right = iv_switch_cursor.getRight();
    cursor_bottom = iv_switch_cursor.getBottom();

    setChecked(isChecked());
  }

  @Override
  public void onClick(View v) {
    // Only clicks on the switch itself toggle; with an interceptor, the change waits until
    // doStateChange is called, and that toggles whatever isChecked is at that moment.
    if (v == this) {
      if (interceptor != null) {
        interceptor.onIntercept(!isChecked, () -> changeChecked(!isChecked));
      } else {
        changeChecked(!isChecked);
      }
    }
  }

  public void setInterceptor(StateChangeInterceptor interceptor) {
    this.interceptor = interceptor;
  }

  /**
   * The side is picked by comparing the cursor centre with half the container width. When an
   * interceptor exists and the side differs, animation is nulled and the interceptor runs; if it
   * called doStateChange synchronously, cursorMove has built a new animation, otherwise the cursor
   * animates back to the end for the current state.
   */
  private void calculateIscheck() {
    float half = (float) ((bg_right - bg_left) / 2.0);
    float half2 = (float) (cursor_right - cursor_left);
    boolean target = cursor_left + half2 / 2 > half;
    if (interceptor != null && target != isChecked) {
      animation = null;
      interceptor.onIntercept(target, () -> changeChecked(!isChecked));
      if (animation == null) {
        // 拦截器未立即放行时，按钮回到当前状态的位置
        changeChecked(isChecked);
      }
    } else {
      changeChecked(target);
    }
  }

  /**
   * checkedChange records whether flag differs from isChecked; isChecked itself flips only when
   * the animation ends, so listeners see the new state after the cursor arrives.
   */
  private void changeChecked(boolean flag) {
    if (isChecked != flag) {
      checkedChange = true;
    } else {
      checkedChange = false;
    }

    if (flag) {
      // 切换到选中状态
      currentFlag = FLAG_MOVE_FALSE;
    } else {
      currentFlag = FLAG_MOVE_TRUE;
    }
    cursorMove();
  }

  /**
   * The offset is the distance from the cursor to the margin-inset target edge; with bg_right 100,
   * margin 1 and cursor_right 70, the offset is 29, so the cursor slides 29 pixels right over 100
   * ms.
   */
  private void cursorMove() {
    // 移动位距离
    int offset;
    animation = null;
    // 往左边移动
    if (currentFlag == FLAG_MOVE_TRUE) {
      // 从选中状态切换到非选中状态，
      offset = cursor_left - bg_left - margin;
      animation = new TranslateAnimation(0, -offset, 0, 0);
    } else {
      offset = bg_right - margin - cursor_right;
      animation = new TranslateAnimation(0, offset, 0, 0);
    }
    animation.setDuration(100);
    animation.setInterpolator(new LinearInterpolator());
    final int toX = offset;
    animation.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationStart(Animation animation) {
      }

      public void onAnimationRepeat(Animation animation) {
      }

      // The view's real bounds never moved, so they are recomputed here for the target edge and
      // applied through the handler 5 ms later.
      public void onAnimationEnd(Animation animation) {
        if (currentFlag == FLAG_MOVE_TRUE) {
          cursor_left -= toX;
          cursor_right = cursor_left + iv_switch_cursor.getWidth();
        } else {
          cursor_right = bg_right - margin;
          cursor_left = cursor_right - iv_switch_cursor.getWidth();
        }
        mHandler.sendEmptyMessageDelayed(HANDLE_LAYOUT_CURSOR, 5);

        if (checkedChange) {
          isChecked = !isChecked;
          if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(isChecked);
          }
        }
      }
    });
    iv_switch_cursor.startAnimation(animation);
  }

  public boolean isChecked() {
    return isChecked;
  }

  public void setGestureEnable(boolean enable) {
    this.isGestureEnable = enable;
  }

  /**
   * 设置状态
   *
   * @param isChecked 要设置的状态
   */
  public void setChecked(boolean isChecked) {
    // Bounds are reread from the views so this works outside a layout pass; it sets isChecked
    // directly, with no animation and no listener call.
    bg_left = sv_container.getLeft();
    bg_right = sv_container.getRight();

    // 获得开关按钮的位置
    cursor_left = iv_switch_cursor.getLeft();
    cursor_top = iv_switch_cursor.getTop();
    cursor_right = iv_switch_cursor.getRight();
    cursor_bottom = iv_switch_cursor.getBottom();

    this.isChecked = isChecked;
    if (isChecked) {
      cursor_left = bg_right - margin - iv_switch_cursor.getWidth();
      cursor_right = bg_right - margin;
      iv_switch_cursor.layout(cursor_left, cursor_top, cursor_right, cursor_bottom);
      sv_container.setBackgroundResource(R.drawable.bg_switch_on);
    } else {
      // This equals bg_left + margin, the unchecked left end; bg_left 0 and margin 1 give 1.
      cursor_left = cursor_left - (cursor_left - bg_left - margin);
      cursor_right = cursor_left + iv_switch_cursor.getWidth();
      iv_switch_cursor.layout(cursor_left, cursor_top, cursor_right, cursor_bottom);
      sv_container.setBackgroundResource(R.drawable.bg_switch_off);
    }
  }

  /**
   * 设置不同状态时，其切换视图的监听
   *
   * @param onCheckedChangeListener 监听类
   */
  public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
    this.onCheckedChangeListener = onCheckedChangeListener;
  }

  /**
   * 这个类用户自定义监听
   */
  public interface OnCheckedChangeListener {
    public abstract void onCheckedChanged(boolean isChecked);
  }


  /**
   * 获取按钮视图
   *
   * @return 按钮视图
   */
  public ImageView getSwitchCursor() {
    return iv_switch_cursor;
  }


  /**
   * 这个类用户自定义监听切换状态前的拦截
   */
  public interface StateChangeInterceptor {
    /**
     * Receives the state that a tap or drag is aiming for; calling control.doStateChange, now or
     * later, performs the toggle, and not calling it leaves the state unchanged.
     */
    void onIntercept(boolean targetState, StateChangeControl control);
  }

  public interface StateChangeControl {
    void doStateChange();
  }
}
