/*
 * Cascading province, city and district picker built on three wheels, with all data read from the
 * bundled place.json asset. show stores the preset names and the callback, then parses the
 * provinces off the main thread, selects the matching province and shows the dialog. Choosing a
 * province triggers requestCity, which fills the city wheel and, when districts are shown, calls
 * requestDistrict; scrolling a wheel re-runs the same cascade from that level. Each level keeps
 * its own Disposable, cancelled before that level loads again and on detach. OK reads the label
 * under each wheel, passes them to the callback and dismisses the dialog.
 */
package com.brinenix.hf.cet.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.contrarywind.view.WheelView;
import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.application.CetApp;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.IOUtil;
import com.brinenix.hf.cet.helper.PixelUtil;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.model.comm.PlaceEntity;
import com.brinenix.hf.cet.net.json.business.PlaceJson;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class PlaceLevelDialog extends Dialog {

    /**
     * One subscription per level: starting a new city or district load disposes the previous one,
     * so an earlier, slower load cannot overwrite the list afterwards.
     */
    Disposable mDisposable0;
	Disposable mDisposable1;
	Disposable mDisposable2;

	WheelView mProvinceWheelView;
	WheelView mCityWheelView;
	WheelView mDistrictWheelView;

	List<PlaceEntity> mProvinceList;
	List<PlaceEntity> mCityList;
	List<PlaceEntity> mDistrictList;

	/**
	 * Raw asset text, read lazily by whichever load runs first and reused by all later province,
	 * city and district parses.
	 */
	String mJson;

    public PlaceLevelDialog(Context context) {
        super(context, R.style.BaseDialogTheme_AlertMenuDialog);
        setContentView(R.layout.dialog_places);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = PixelUtil.getScreenWidth(getContext());
        lp.gravity = Gravity.BOTTOM;
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        mProvinceWheelView = (WheelView)findViewById( R.id.province);
        mProvinceWheelView.setCyclic(false);
        // Reloads cities for the newly selected province's value. The wheel only gets an adapter
        // after mProvinceList is filled, so the list is set by the time a selection is made.
        mProvinceWheelView.setOnItemSelectedListener(index -> requestCity(mProvinceList.get(index).getValue()));
        mCityWheelView = (WheelView)findViewById( R.id.city);
        mCityWheelView.setCyclic(false);
        // Fires whether or not the district wheel is shown, and passes an empty value while no
        // city list exists.
        mCityWheelView.setOnItemSelectedListener(index -> requestDistrict(mCityList == null ? "" : mCityList.get(index).getValue()));
        // Empty adapters give the city and district wheels something to draw before their first
        // load finishes.
        mCityWheelView.setAdapter(new ArrayWheelAdapter(new ArrayList<>()));
        mDistrictWheelView = (WheelView)findViewById( R.id.district);
        mDistrictWheelView.setCyclic(false);
        mDistrictWheelView.setAdapter(new ArrayWheelAdapter(new ArrayList<>()));

        findViewById(R.id.cancel).setOnClickListener(view -> dismiss());
        findViewById(R.id.ok).setOnClickListener(view -> {

            // Each level falls back to a null label when its list is empty or the wheel index is
            // out of range. For example, a district wheel whose districts never loaded yields a
            // null district.
            int currentItem = mProvinceWheelView.getCurrentItem();
            String provinceLabel = null;
            if (Helper.SetUtil.isListValid(mProvinceList) && currentItem >= 0 && currentItem < mProvinceList.size()) {
                provinceLabel = mProvinceList.get(currentItem).getLabel();
            }

            currentItem = mCityWheelView.getCurrentItem();
            String cityLabel = null;
            if (Helper.SetUtil.isListValid(mCityList) && currentItem >= 0 && currentItem < mCityList.size()) {
                cityLabel = mCityList.get(currentItem).getLabel();
            }

            currentItem = mDistrictWheelView.getCurrentItem();
            String districtLabel = null;
            if (Helper.SetUtil.isListValid(mDistrictList) && currentItem >= 0 && currentItem < mDistrictList.size()) {
                districtLabel = mDistrictList.get(currentItem).getLabel();
            }

            if (mCallback != null) {
                mCallback.onAddressLevel(provinceLabel, cityLabel, districtLabel);
            }

            dismiss();
        });

    }

    String mProvinceName;
    String mCityName;
    String mDistrictName;
    boolean mShowDistrict;

    OnAddressLevelCallback mCallback;

    public void show(String province, String city, OnAddressLevelCallback callback) {
        // Hides the district wheel and presets the district as an empty string.
        show(province, city, "", false, callback);
    }

    public void show(String province, String city, String district, OnAddressLevelCallback callback) {
        show(province, city, district, true, callback);
    }

    public void show(String province, String city, String district, boolean isShowDistrict, OnAddressLevelCallback callback) {

        mProvinceName = province;
        mCityName = city;
        mDistrictName = district;
        mShowDistrict = isShowDistrict;
        mCallback = callback;

        mDistrictWheelView.setVisibility(isShowDistrict ? View.VISIBLE : View.GONE);

        // just(1) only triggers the chain. The asset read and parse run on a new thread, and an
        // exception thrown in map, such as a failed asset open, arrives in onError.
        Observable.just(1).subscribeOn(Schedulers.newThread()).map(integer -> {

            if (TextUtils.isEmpty(mJson)) {
                mJson = IOUtil.inputStream2String(CetApp.getInstance().getAssets().open("place.json"), "UTF-8");
            }

            return PlaceJson.parserProvinces(mJson);

        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter<List<PlaceEntity>>() {
            @Override
            public void onSubscribe(Disposable d) {
				mDisposable0 = d;
            }

            @Override
            public void onNext(List<PlaceEntity> provinces) {

				// The chain emits a single list, so the subscription is disposed as soon as it
				// arrives.
				stopDisposable0();

                mProvinceList = provinces;

                // With no provinces parsed, the dialog is never shown and the callback never
                // fires.
                if (!Helper.SetUtil.isListValid(mProvinceList)) {
                    return;
                }

                // 设置选中
                mProvinceWheelView.setAdapter(new ArrayWheelAdapter(mProvinceList) {
                    @Override
                    public Object getItem(int index) {
                        return mProvinceList.get(index).getLabel();
                    }
                });
                // A case-insensitive label match picks the preset province; if the name is not
                // found, the first province is used.
                mProvinceWheelView.setCurrentItem(getChoiceProvinceIndex());

                // Loads the selected province's cities before the dialog appears; the city and
                // district wheels then fill in asynchronously.
                requestCity(mProvinceList.get(getChoiceProvinceIndex()).getValue());


                // The qualified super call reaches Dialog.show from inside the anonymous observer.
                PlaceLevelDialog.super.show();

            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
				// On error the dialog stays hidden.
				stopDisposable0();
            }
        });
    }

	private void stopDisposable0() {
		if (mDisposable0 != null && !mDisposable0.isDisposed()) {
			mDisposable0.dispose();
		}
		mDisposable0 = null;
	}

	private void requestCity(String provincesValue) {

		// Disposing the previous city load first means only the latest province's cities reach
		// mCityList.
		stopDisposable1();

		Observable.just(1).subscribeOn(Schedulers.newThread()).map(integer -> {

            if (TextUtils.isEmpty(mJson)) {
                mJson = IOUtil.inputStream2String(CetApp.getInstance().getAssets().open("place.json"), "UTF-8");
            }

            return PlaceJson.parserCitys(mJson, provincesValue);

        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter<List<PlaceEntity>>() {
            @Override
            public void onSubscribe(Disposable d) {
                mDisposable1 = d;
            }

            @Override
            public void onNext(List<PlaceEntity> citys) {

                stopDisposable1();

                mCityList = citys;

                // If parserCitys returns an empty list, the district load gets an empty city value.
                mCityWheelView.setAdapter(new ArrayWheelAdapter(mCityList) {
                    @Override
                    public Object getItem(int index) {
                        return mCityList == null ? "" : mCityList.get(index).getLabel();
                    }
                });

                // The preset city name is matched again after each province change. It usually no
                // longer matches after the user picks another province, which selects index 0.
                mCityWheelView.setCurrentItem(getChoiceCityIndex());
                if (mShowDistrict) {
                    // Districts load only when the district wheel is visible, for the city under
                    // the wheel after preselection.
                    requestDistrict(!Helper.SetUtil.isListValid(mCityList) ? "" : mCityList.get(getChoiceCityIndex()).getValue());
				}

            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                stopDisposable1();
            }
        });
    }

    private void stopDisposable1() {
		if (mDisposable1 != null && !mDisposable1.isDisposed()) {
			mDisposable1.dispose();
		}
		mDisposable1 = null;
	}

	private void requestDistrict(String cityValue) {

		stopDisposable2();

		// observeOn moves the asset read and parse in map onto a new thread before results come
		// back to the main thread.
		Observable.just(1).observeOn(Schedulers.newThread()).map(integer -> {

            if (TextUtils.isEmpty(mJson)) {
                mJson = IOUtil.inputStream2String(CetApp.getInstance().getAssets().open("place.json"), "UTF-8");
            }

            return PlaceJson.parserDistricts(mJson, cityValue);


        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter<List<PlaceEntity>>() {
            @Override
            public void onSubscribe(Disposable d) {
                mDisposable2 = d;
            }

            @Override
            public void onNext(List<PlaceEntity> districts) {

                stopDisposable2();

                mDistrictList = districts;

                mDistrictWheelView.setAdapter(new ArrayWheelAdapter(mDistrictList) {
                    @Override
                    public Object getItem(int index) {
                        return mDistrictList == null ? "" : mDistrictList.get(index).getLabel();
                    }
                });

                // Selects the preset district by label, or the first one when none matches.
                mDistrictWheelView.setCurrentItem(getChoiceDistrictIndex());

            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                stopDisposable2();
            }
        });
    }

    private void stopDisposable2() {
		if (mDisposable2 != null && !mDisposable2.isDisposed()) {
			mDisposable2.dispose();
		}
		mDisposable2 = null;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Disposing all three loads keeps their callbacks from changing the wheels after the
		// dialog is gone.
		stopDisposable0();
		stopDisposable1();
		stopDisposable2();
	}

	/**
	 * Linear, case-insensitive label search that skips null entries and returns 0 for a null list
	 * or no match. For example, with the list [Beijing, Shanghai] and the name "shanghai", it
	 * returns 1.
	 */
	private int getChoiceProvinceIndex() {
        if (mProvinceList != null) {

            int count = mProvinceList.size();
            for (int i = 0; i < count; i++) {
                PlaceEntity place = mProvinceList.get(i);
                if (place != null && place.getLabel().equalsIgnoreCase(mProvinceName)) {
                    return i;
                }
            }

        }
        return 0;
    }

    private int getChoiceCityIndex() {
        if (mCityList != null) {

            int count = mCityList.size();
            for (int i = 0; i < count; i++) {
                PlaceEntity place = mCityList.get(i);
                if (place != null && place.getLabel().equalsIgnoreCase(mCityName)) {
                    return i;
                }
            }

        }
        return 0;
    }

    private int getChoiceDistrictIndex() {

        if (mDistrictList != null) {

            int count = mDistrictList.size();
            for (int i = 0; i < count; i++) {
                PlaceEntity place = mDistrictList.get(i);
                if (place != null && place.getLabel().equalsIgnoreCase(mDistrictName)) {
                    return i;
                }
            }

        }
        return 0;
    }

    /**
     * Receives the three selected labels; any of them may be null when that level had no valid
     * selection.
     */
    public interface OnAddressLevelCallback {

        void onAddressLevel(String provinceName, String cityName, String districtName);

    }

}
