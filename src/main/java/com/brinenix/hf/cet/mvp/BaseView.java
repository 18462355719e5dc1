package com.brinenix.hf.cet.mvp;

import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModel;

/**
 * View side of the MVP pair; BaseActivity already provides these methods with matching signatures.
 */
public interface BaseView<V extends BasePresenter> {
   /**
    * @param presenter 设置Presenter
    */
   void setPresenter(V presenter);

   /**
    * @return 判断当前mPresenter是否存在
    */
   boolean isMvpValid() ;

   /**
    * @return 当前生命周期状态
    */
   Lifecycle.State getCurrentLifeState();

   /**
    * 提示框
    * @param msg 提示语
    */
   void toast(String msg);
   /**
    * 提示框
    * @param msg 提示语
    * @param duration 时长
    */
   void toast(String msg, int duration);

   /**
    * @return 得到绑定的ViewModel
    */
   ViewModel getViewModel(Class model);

   /**
    * Lets a presenter start screens through the view.
    */
   void startActivity(Intent intent);
}
