/*
 * Shows one score from a list handed over through MusicConstant.intentData, with its page images,
 * title, likes, comments and a player bar, while the shared MusicPlayer2 singleton does the actual
 * playback and reports back through the OnPlayCallback methods. onCreate binds the views, asks
 * getIsSwitch whether the chosen entry is already playing, then registers this activity as a
 * callback and starts the player. From then on onPlayStart drives the screen, either directly or
 * after a detail request whose result is merged into the player's current entity. Key and tempo
 * live in static MusicPlayer2 fields shared with the player and with PlayMidiHelp, and are
 * editable only while the current audio is midi. onDestroy hands the list back to the player,
 * shows the floating view if playback continues, and unregisters the callback.
 */
package com.brinenix.hf.cet.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.activity.piano.BleConnectDialogActivity;
import com.brinenix.hf.cet.adapter.QupuPage2Adapter;
import com.brinenix.hf.cet.dialog.MsgDialog;
import com.brinenix.hf.cet.dialog.MusicListDialog;
import com.brinenix.hf.cet.dialog.SelectAudioDialog;
import com.brinenix.hf.cet.dialog.SelectVideoDialog;
import com.brinenix.hf.cet.event.musiclib.MusicCommentCountChangeEvent;
import com.brinenix.hf.cet.helper.Helper;
import com.brinenix.hf.cet.helper.audio.MusicConstant;
import com.brinenix.hf.cet.helper.audio.MusicPlayer2;
import com.brinenix.hf.cet.helper.rxjava.ObserverAdapter;
import com.brinenix.hf.cet.helper.statusbar.StatusBarHelper;
import com.brinenix.hf.cet.model.musiclib.MusicDetailIntentData;
import com.brinenix.hf.cet.model.musiclib.MusicEntity;
import com.brinenix.hf.cet.mvp.BaseActivity;
import com.brinenix.hf.cet.net.RetrofitManager;
import com.brinenix.hf.cet.net.api.MusicLibApi;
import com.brinenix.hf.cet.net.json.MResponse;
import com.brinenix.hf.cet.net.json.business.MusicLibJson;
import com.brinenix.hf.cet.view.FloatViewHelper;
import com.luck.picture.lib.utils.ToastUtils;
import com.lzf.easyfloat.permission.PermissionUtils;
import com.orhanobut.hawk.Hawk;
import com.bravelix.pianoconnect.piano.BusEvent;
import com.bravelix.pianoconnect.piano.MaterialVolumeToolImp;
import com.bravelix.pianoconnect.piano.MyPianoUtil;
import com.bravelix.pianoconnect.piano.callback.RTCMidiSendCallBack;
import com.bravelix.pianoconnect.piano.connect.GlobalUtils;
import com.bravelix.pianoconnect.piano.midi.PlayMidiHelp;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MusicDetailNewActivity extends BaseActivity implements MusicPlayer2.OnPlayCallback {
    private static final String TAG = "MusicDetail";
    /**
     * In-flight like request. While it is set and not disposed, toggleMusicLike returns at once,
     * so only one like toggle runs at a time.
     */
    private Disposable mDisposable;
    /**
     * Cleared while the user drags the seek bar so onPlayProgress does not move the thumb under
     * the finger; set again when the drag ends.
     */
    private boolean mCanUpdateProgress = true;
    /**
     * Read from MusicConstant.intentData in onCreate and replaced by an empty instance when null;
     * onDestroy writes the current index back into it before handing it to the player.
     */
    private MusicDetailIntentData mIntentData;
    private MusicPlayer2 musicPlayer2;
    private TextView tvQupuName, tvQupuAuth;
    private ViewPager2 viewPager2;
    private CheckBox tvXunhuan;
    private TextView tvPages;
    private ImageView tvVoince;
    private TextView tvShipin;
    private TextView tvBanzou;
    private TextView tvHuanqu;
    private TextView mMusicNameTv;
    private ImageView mLikeTv;
    private TextView mLikeCountTv;
    private TextView mCommentCountTv;
    private AppCompatSeekBar mSeekBar;
    private TextView mLeftTimeTv, mRightTimeTv;
    private ImageView mPlayBtn;
    private ImageView mMidiGqIv;
    private ImageView minusKey, addKey, minusSpeed, addSpeed;
    private TextView tvSpeed, tvKey;
    private LinearLayout llKey, llSpeed;
    private MaterialVolumeToolImp volumeToolImp;
    /**
     * Starts true and is recomputed by getIsMidi from the current audio's lb; it gates the key and
     * tempo buttons, the MP3 progress setup, the seek follow-up and which pause method goVideo
     * calls.
     */
    private boolean isMidi = true;

    /**
     * The intent carries no extras; the caller must set MusicConstant.intentData before starting
     * this screen, because that is where onCreate reads its data.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, MusicDetailNewActivity.class);
    }

    @Override
    protected void setStatusBar() {
        StatusBarHelper.setStatusBar(this, StatusBarHelper.MODE_COLOR, Color.parseColor("#FFFFFFFF"), 112, true);
    }

    /**
     * Detail request started by requestMusicDetail; stopDetailRequest disposes it before each new
     * request and in onDestroy, so at most one is running.
     */
    private Disposable mDetailDisposable;

    /**
     * Asks for WAKE_LOCK at most once, using the Hawk flag as the record that a request was made;
     * when the permission is already granted, a partial wake lock is handed to the player. If the
     * request was made before and is still not granted, neither branch runs and the player gets no
     * wake lock. musicPlayer2 must be set before this runs.
     */
    protected void checkPermission() {
        boolean isWakeLockNotGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED;
        boolean isAllowedPermission = Hawk.get("PERMISSION_WAKE_LOCK", false);
        //从未申请过且没得到授权
        if (!isAllowedPermission && isWakeLockNotGranted) {
            //申请后台播放
            Toast.makeText(this, "如果想保持后台播放，请对应用进行后台播放授权。", Toast.LENGTH_LONG).show();
            // The flag is stored before the request, so a denial is not asked again on later
            // openings of this screen.
            Hawk.put("PERMISSION_WAKE_LOCK", true);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WAKE_LOCK}, REQUEST_WAKE_LOCK);


        } else if (!isWakeLockNotGranted) {
            // A partial wake lock keeps the CPU running with the screen off, which lets playback
            // continue in the background.
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            musicPlayer2.setWakeLock(powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"com.brinenix.hf.cet:" + "backmidilock"));
        }

    }

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    int REQUEST_WAKE_LOCK = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_WAKE_LOCK) {//获得了授权则设置唤醒锁
            // grantResults can be empty when the request is interrupted, so the length is checked
            // before reading the first entry.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                musicPlayer2.setWakeLock(powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.brinenix.hf.cet:" + "backmidilock"));
            } else {//反之则Toast提示就好了
                Toast.makeText(this, "由于用户拒绝后台播放授权，因此无法支持后台播放", Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_detail_new);
        mIntentData = MusicConstant.intentData;


        // The player is fetched and given this context before checkPermission, which dereferences
        // it.
        musicPlayer2 = MusicPlayer2.getInstance(MusicDetailNewActivity.this);
        musicPlayer2.setmContext(this);
        checkPermission();

        tvQupuName = findViewById(R.id.tv_qupu_name);
        tvQupuAuth = findViewById(R.id.tv_qupu_auth);
        viewPager2 = findViewById(R.id.view_pager2);
        tvXunhuan = findViewById(R.id.tv_xunhuan);
        tvPages = findViewById(R.id.tv_pages);
        tvVoince = findViewById(R.id.tv_voince);
        tvShipin = findViewById(R.id.tv_shipin);
        tvBanzou = findViewById(R.id.tv_banzou);
        tvHuanqu = findViewById(R.id.tv_huanqu);
        mMusicNameTv = findViewById(R.id.tv_banzou_name);
        mLikeTv = findViewById(R.id.iv_love);
        mLikeCountTv = findViewById(R.id.love_count);
        mCommentCountTv = findViewById(R.id.comment_count);
        mSeekBar = findViewById(R.id.seek_bar);
        mLeftTimeTv = findViewById(R.id.time_left);
        mRightTimeTv = findViewById(R.id.time_right);
        mPlayBtn = findViewById(R.id.player_btn);
        mMidiGqIv = findViewById(R.id.midi_gq);
        minusKey = findViewById(R.id.tv_left_yidiao);
        addKey = findViewById(R.id.tv_right_yidiao);
        minusSpeed = findViewById(R.id.tv_left_speed);
        addSpeed = findViewById(R.id.tv_right_speed);
        tvSpeed = findViewById(R.id.tv_center_speed);
        tvKey = findViewById(R.id.tv_center_yidiao);
        llKey = findViewById(R.id.ll_key);
        llSpeed = findViewById(R.id.ll_speed);
        // A null intent data becomes an empty instance; getIsSwitch and setMusicPlayer still read
        // its list and choice index.
        if (mIntentData == null) {
            mIntentData = new MusicDetailIntentData();
        }
        // The static connection flags pick the connected icon at start; later changes arrive
        // through the receiver callback set in setListener.
        if (GlobalUtils.isConnetBle || GlobalUtils.isConnetWifi) {
            mMidiGqIv.setImageResource(R.drawable.icon_cgq);
        }
        // updateUI shows whatever entity the player currently holds, and getIsSwitch must run
        // before setMusicPlayer because it checks what the player was already playing before
        // startPlayer is called.
        updateUI();
        setMusicPlayer(getIsSwitch());
        setInitPlayStatus();
        setListener();
        initVoince();

    }

    /**
     * True when the player was already playing the chosen entry as the screen opened; setMusicInfo
     * skips resetting key and tempo in that case, and sets it true itself after its first reset.
     */
    private boolean isResume;

    /**
     * Returns false only when the player is playing and is already playing the chosen list entry,
     * so startPlayer can continue that playback instead of switching. Any exception while looking
     * up the entry, such as a null list or an index out of range, leaves isResume false and the
     * result true. Whenever something is playing it also hides the floating view and shows the
     * pause icon through onPlaying. requestMusicDetail calls this again after a detail response.
     */
    private boolean getIsSwitch() {
        boolean isSwitch = true;
        if (musicPlayer2.isPlaying()) {
            isResume = false;
            try {
                isResume = musicPlayer2.isPlaying(mIntentData.getMusicList().get(mIntentData.getChoiceIndex()));
            }catch (Exception e){

            }

            isSwitch = !isResume;
            try {
                MusicPlayer2.getInstance(this).setCurrentClickMidiTick();
            } catch (Exception e) {
                e.printStackTrace();
            }

            FloatViewHelper.getInstance(MusicDetailNewActivity.this).hideMusicFloat();
            onPlaying();
        }
        return isSwitch;
    }

    /**
     * 初始化viewpager
     */
    private void initViewPager(List<String> pictures) {
        // When the picture list is not valid according to Helper.SetUtil, the error image and text
        // are shown and the pager is only made invisible, so it keeps its layout space.
        boolean isException = !Helper.SetUtil.isListValid(pictures);
        findViewById(R.id.iv_error).setVisibility(isException ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_error).setVisibility(isException ? View.VISIBLE : View.GONE);
        findViewById(R.id.view_pager2).setVisibility(!isException ? View.VISIBLE : View.INVISIBLE);
        tvPages.setVisibility(!isException ? View.VISIBLE : View.GONE);
        if (!isException) {


            // With two or more pages the list is repeated 100 times and the pager starts on the
            // middle copy, so the user can swipe far in both directions. For 3 pages that gives
            // 300 items, starting at (100 / 2) * 3 = 150, which is page 1 of copy 50; a single
            // page is not repeated and starts at 0.
            int loop_count = pictures.size() < 2 ? 1 : 100;
            List<String> tempPictures = new ArrayList<>();
            for (int i = 0; i < loop_count; i++) {
                tempPictures.addAll(pictures);
            }
            QupuPage2Adapter adapter = new QupuPage2Adapter(this, tempPictures, R.layout.layout_big_image);
            viewPager2.setAdapter(adapter);
            viewPager2.setCurrentItem((loop_count / 2) * pictures.size());
            adapter.notifyDataSetChanged();
            tvPages.setText("1/" + pictures.size());
            viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // Because the start position is a multiple of the page count, position modulo
                    // size maps back to the page number. With 3 pages, position 150 gives 151 % 3
                    // = 1, shown as "1/3", and position 152 gives 0, which is shown as "3/3".
                    int index = (position + 1) % pictures.size();
                    tvPages.setText((index == 0 ? pictures.size() : index) + "/" + pictures.size());
                }
            });
        }

    }

    /**
     * Rebuilds MusicPlayer2.keyValue from keyIndex relative to the base index from PlayMidiHelp,
     * then shows it in tvKey. Above the base it reads ShowyiDiaoSheng unless the tonality is 2. An
     * index at or past yiDiao.length is wrapped by subtracting temp.length and gets suffix "2"
     * instead of "1"; if both arrays had 12 entries, index 14 would read temp[2] + "2".
     */
    private void updateTyidiao(){
        MusicEntity entity = musicPlayer2.getCurrentPlayEntity();
        if (MusicPlayer2.keyIndex > PlayMidiHelp.getInstance(this).getYidiaoId()) {
            String[] temp = MusicPlayer2.ShowyiDiaoSheng;
            if (entity.getTonality() == 2){
                temp = MusicPlayer2.ShowyiDiaoJiang;
            }
            if (MusicPlayer2.keyIndex < MusicPlayer2.yiDiao.length) {
                MusicPlayer2.keyValue = temp[MusicPlayer2.keyIndex] + "1";

            } else {
                MusicPlayer2.keyValue = temp[MusicPlayer2.keyIndex - temp.length] + "2";
            }
            tvKey.setText("调性：" + MusicPlayer2.keyValue);

        } else {
            // At or below the base it reads ShowyiDiaoJiang unless the tonality is 1. A negative
            // index is wrapped by adding temp.length and gets no suffix; with 12 entries, index -3
            // would read temp[9].
            String[] temp = MusicPlayer2.ShowyiDiaoJiang;
            if (entity.getTonality() == 1){
                temp = MusicPlayer2.ShowyiDiaoSheng;
            }
            if (MusicPlayer2.keyIndex >= 0) {
                MusicPlayer2.keyValue = temp[MusicPlayer2.keyIndex] + "1";
            } else {
                MusicPlayer2.keyValue = temp[MusicPlayer2.keyIndex + temp.length];

            }
            tvKey.setText("调性：" + MusicPlayer2.keyValue);

        }
    }

    private void setListener() {
        // Looping is switched off each time the screen opens and follows tvXunhuan only after the
        // user toggles it.
        musicPlayer2.setLoop(false);
        tvXunhuan.setOnCheckedChangeListener((buttonView, isChecked) -> {
            musicPlayer2.setLoop(isChecked);
        });
        findViewById(R.id.iv_back).setOnClickListener(view -> {
            finish();
        });
        tvHuanqu.setOnClickListener(v -> {
            showMusicListDialog();
        });

        mLikeTv.setOnClickListener(v -> {
            toggleMusicLike();
        });

        findViewById(R.id.iv_comments).setOnClickListener(v -> {
            jumpMusicComment();
        });

        tvShipin.setOnClickListener(v -> {
            jumpStartVideo();
        });

        tvBanzou.setOnClickListener(v -> selectAudio());

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mCanUpdateProgress = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mCanUpdateProgress = true;
                // The player receives a fraction of the bar rather than a time; progress 250 on a
                // bar with max 1000 seeks to 0.25.
                musicPlayer2.seekTo((float) seekBar.getProgress() / seekBar.getMax());
                if (isMidi) {
                    //当点击midi时 拖动某位置时
                    musicPlayer2.tag = 1;
                    onPlayResume();
                }


            }
        });
        addKey.setOnClickListener(v -> {
            if (!isMidi){
                ToastUtils.showToast(this,"该曲目为mp3格式不支持移调！");
                return;
            }
            // keyIndex stays within twelve steps either side of PlayMidiHelp's base index. At the
            // upper bound a click changes nothing and only refreshes the icons; otherwise the
            // label is updated before the player is told to shift.
            if (MusicPlayer2.keyIndex < PlayMidiHelp.getInstance(this).getYidiaoId()+12) {
                MusicPlayer2.keyIndex++;
                updateTyidiao();
                musicPlayer2.addKey();
            }
            // The arrows turn grey at the bounds: up at base + 12, down at base - 12.
            addKey.setImageResource(MusicPlayer2.keyIndex < PlayMidiHelp.getInstance(this).getYidiaoId()+12 ? R.drawable.up_blue : R.drawable.up_gray);
            minusKey.setImageResource(MusicPlayer2.keyIndex > PlayMidiHelp.getInstance(this).getYidiaoId()-12 ? R.drawable.down_blue : R.drawable.down_gray);

        });
        minusKey.setOnClickListener(v -> {
            if (!isMidi){
                ToastUtils.showToast(this,"该曲目为mp3格式不支持移调！");
                return;
            }
            // Mirror of the up button: the lower bound is base - 12, and the label is updated
            // before minusKey is sent to the player.
            if (MusicPlayer2.keyIndex > PlayMidiHelp.getInstance(this).getYidiaoId()-12) {
                MusicPlayer2.keyIndex--;
                updateTyidiao();
                musicPlayer2.minusKey();

            }
            addKey.setImageResource(MusicPlayer2.keyIndex < PlayMidiHelp.getInstance(this).getYidiaoId()+12 ? R.drawable.up_blue : R.drawable.up_gray);
            minusKey.setImageResource(MusicPlayer2.keyIndex > PlayMidiHelp.getInstance(this).getYidiaoId()-12 ? R.drawable.down_blue : R.drawable.down_gray);
        });
        addSpeed.setOnClickListener(v -> {
            if (!isMidi){
                ToastUtils.showToast(this,"该曲目为mp3格式不支持调速！");
                return;
            }
            // Tempo is kept between 20 and 208. A speed of 0 means not set and is first replaced
            // by 90, so the first + from an unset value gives 91.
            if (MusicPlayer2.speed < 208) {
                if (MusicPlayer2.speed == 0) {
                    MusicPlayer2.speed = 90;
                }
                MusicPlayer2.speed++;
                tvSpeed.setText("速度：" + MusicPlayer2.speed);
                musicPlayer2.addSpeed();
            }
            addSpeed.setImageResource(MusicPlayer2.speed < 208 ? R.drawable.add_blue : R.drawable.add_gray);
            minusSpeed.setImageResource(MusicPlayer2.speed > 20 ? R.drawable.minus_blue : R.drawable.minus_gray);
        });
        minusSpeed.setOnClickListener(v -> {
            if (!isMidi){
                ToastUtils.showToast(this,"该曲目为mp3格式不支持调速！");
                return;
            }
            // The 0-to-90 default is applied before the bound check, so the first - from an unset
            // value gives 89.
            if (MusicPlayer2.speed == 0) {
                MusicPlayer2.speed = 90;
            }
            if (MusicPlayer2.speed > 20) {
                MusicPlayer2.speed--;
                tvSpeed.setText("速度：" + MusicPlayer2.speed);
                musicPlayer2.minusSpeed();
            }
            addSpeed.setImageResource(MusicPlayer2.speed < 208 ? R.drawable.add_blue : R.drawable.add_gray);
            minusSpeed.setImageResource(MusicPlayer2.speed > 20 ? R.drawable.minus_blue : R.drawable.minus_gray);
        });

        // Tapping the device icon always opens the connection screen, whether a device is
        // connected or not.
        mMidiGqIv.setOnClickListener(v -> {
            Intent intent = new Intent(this, BleConnectDialogActivity.class);
            startActivity(intent);
        });
        mPlayBtn.setOnClickListener(v -> {
            musicPlayer2.togglePlay();
        });

        // Registers this screen as the receiver on the MyPianoUtil singleton. Incoming MIDI bytes
        // are ignored; connect and disconnect only swap the device icon, and a disconnect also
        // pauses midi playback.
        MyPianoUtil.getInstance(this).setMidirecivercallback(new RTCMidiSendCallBack() {

            @Override
            public void SendAMidi(byte[] MidiMessage) {


            }


            @Override
            public void connectDevice(int midichannel) {
                mMidiGqIv.setImageResource(R.drawable.icon_cgq);
            }

            @Override
            public void disConnectDevice(int midichannel) {
                mMidiGqIv.setImageResource(R.drawable.icon_gq);
                if (isMidi) {
                    musicPlayer2.MidiPause();
                }
            }
        });

    }

    /**
     * 选择音频
     */
    private void selectAudio() {
        // A picker appears only when the current entity has more than one audio entry; the chosen
        // index is passed to setmCurrentPlayIndex with true. With exactly one entry nothing
        // happens, and with none or no entity a toast is shown.
        MusicEntity entity = musicPlayer2.getCurrentPlayEntity();
        if ((entity == null) || (entity.getAduList() == null) || (entity.getAduList().size() != 1)) {
            if (entity != null && entity.getAduList() != null && entity.getAduList().size() > 0) {
                SelectAudioDialog dialog = SelectAudioDialog.newInstance(entity.getAduList());
                dialog.show(getSupportFragmentManager(), "SelectAudio");
                dialog.setDialogCallBack(index -> musicPlayer2.setmCurrentPlayIndex(index, true));
            } else {
                Toast.makeText(MusicDetailNewActivity.this, "该曲谱暂无音频", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Shows all four key and tempo arrows in their blue state; setMusicInfo calls it after loading
     * a new track's key and tempo.
     */
    private void resetView() {
        addSpeed.setImageResource(R.drawable.add_blue);
        minusSpeed.setImageResource(R.drawable.minus_blue);
        addKey.setImageResource(R.drawable.up_blue);
        minusKey.setImageResource(R.drawable.down_blue);
    }

    /**
     * The list dialog is fed the same list that was handed to this screen, or a toast appears when
     * that list is not valid.
     */
    private void showMusicListDialog() {
        if (mIntentData != null && Helper.SetUtil.isListValid(mIntentData.getMusicList())) {
            MusicListDialog dialog = new MusicListDialog(this);

            dialog.show(mIntentData.getMusicList());
        } else {
            Toast.makeText(MusicDetailNewActivity.this, "暂无乐曲", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 音量初始化
     */
    private void initVoince() {
        // The listener only swaps the volume icon; the device configuration is read before
        // initVolumeSetting runs.
        volumeToolImp = new MaterialVolumeToolImp();
        volumeToolImp.setVolumeChangeListener((strRes, imgResId, volume) -> {
            Drawable drawable = ContextCompat.getDrawable(MusicDetailNewActivity.this, imgResId);
            tvVoince.setImageDrawable(drawable);
        });
        MyPianoUtil.getMyNetMidiDevice().readConfig((byte) 12, (byte) 0);
        volumeToolImp.initVolumeSetting();
        // When a device is connected, each tap steps the volume and disables the button for 1500
        // ms to space taps out; without a device the tap opens the connection screen instead.
        tvVoince.setOnClickListener(view -> {
            if (GlobalUtils.isConnetBle || GlobalUtils.isConnetWifi) {

                volumeToolImp.stepSettingVolume();
                tvVoince.setClickable(false);
                new Handler().postDelayed(() -> {
                    tvVoince.setClickable(true);
                }, 1500);
            } else {
                Intent intent = new Intent(this, BleConnectDialogActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Does nothing for non-midi audio. Otherwise it defaults an unset key to "C" at index 0 and an
     * unset tempo (0) to 90 in the shared static fields, then shows both.
     */
    private void setMidiTools() {
        if (!isMidi) {
            return;
        }

        if (MusicPlayer2.keyValue == null) {
            MusicPlayer2.keyValue = "C";
            MusicPlayer2.keyIndex = 0;
        }

        if (MusicPlayer2.speed == 0) {
            MusicPlayer2.speed = 90;
        }
        tvKey.setText("调性：" + MusicPlayer2.keyValue);
        tvSpeed.setText("速度：" + MusicPlayer2.speed);
    }

    /**
     * 检测通知权限
     */
    private void checkNotificationEnable() {
        if (!Helper.System.isNotificationEnabled(this)) {
            MsgDialog msgDialog = new MsgDialog(this);
            msgDialog.setTitle("播放通知权限申请");
            msgDialog.setMsg("为了给您提供更好的服务，我们需要您允许应用通知");
            msgDialog.getMsgView().setGravity(Gravity.CENTER);
            msgDialog.getMsgView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            msgDialog.setCanceledOnTouchOutside(false);
            msgDialog.setCancelable(false);
            msgDialog.setCancel("取消");
            msgDialog.setOk("去设置");
            msgDialog.setBtnClickListener(new MsgDialog.BtnClickCallBack() {
                @Override
                public void ok() {
                    Helper.System.jumpNotificationSetting(getActivity());
                }
            });
            msgDialog.show();
        }
    }

    /**
     * 设置播放器
     */
    private void setMusicPlayer(boolean isSwitch) {
        // The callback is added before startPlayer so this screen receives onPlayStart for the
        // playback it starts; isSwitch comes from getIsSwitch.
        musicPlayer2.addCallback(this);
        musicPlayer2.startPlayer(mIntentData.getMusicList(), mIntentData.getChoiceIndex(), isSwitch, false);
    }

    /**
     * With no current entity it clears the name, like count and comment count. Otherwise it
     * recomputes isMidi and shows or hides the key, tempo and volume controls to match. For midi,
     * when the track switched or this screen has not yet reset, it loads the entity's tempo (0
     * becomes 90) and key, pushes both to PlayMidiHelp and resets the arrows.
     */
    private void setMusicInfo(boolean isSwitch) {
        MusicEntity musicEntity = musicPlayer2.getCurrentPlayEntity();
        if (musicEntity == null) {
            mMusicNameTv.setText("");
            Helper.Business.setLoveTopStyle(mLikeCountTv, false, 0);
            mCommentCountTv.setText("");
        } else {

            getIsMidi();
            llKey.setVisibility(isMidi ? View.VISIBLE : View.GONE);
            llSpeed.setVisibility(isMidi ? View.VISIBLE : View.GONE);
            tvVoince.setVisibility(isMidi ? View.VISIBLE : View.GONE);
            if (!isMidi) {
                return;
            }
            if (isSwitch||!isResume) {
                int speed = musicEntity.getSpeed();
                if (speed == 0) {
                    speed = 90;
                }
                initTonality(musicEntity);

                MusicPlayer2.speed = speed;
                PlayMidiHelp.getInstance(getApplicationContext()).setSuducode(speed);
                PlayMidiHelp.getInstance(this).setFileYidiaoId(MusicPlayer2.keyIndex);
                resetView();
                // Once set, later calls with isSwitch false keep the user's key and tempo changes
                // instead of reloading the entity's values.
                isResume = true;
            }
        }
    }

    /**
     * 将服务器返回的调性转换成操作用的索引
     */
    private void initTonality(MusicEntity musicEntity){
        // The entity's mode is mapped to keyIndex by MusicPlayer2.getYidiaoIndex; tonality 1 reads
        // the name from ShowyiDiaoSheng, 2 from ShowyiDiaoJiang and any other value from yiDiao,
        // each with suffix "1".
        MusicPlayer2.keyIndex = MusicPlayer2.getYidiaoIndex(musicEntity.getMode());
        if (musicEntity.getTonality() == 1){
            MusicPlayer2.keyValue = MusicPlayer2.ShowyiDiaoSheng[MusicPlayer2.keyIndex] + "1";

        } else if (musicEntity.getTonality() == 2) {
            MusicPlayer2.keyValue = MusicPlayer2.ShowyiDiaoJiang[MusicPlayer2.keyIndex] + "1";

        } else {
            MusicPlayer2.keyValue = MusicPlayer2.yiDiao[MusicPlayer2.keyIndex] + "1";
        }
    }

    /**
     * When the entity has audio entries, the lb of the entry at the player's current play index
     * decides; otherwise the entity's own lb decides. Only the exact string "midi" counts, and the
     * result is also pushed to the player.
     */
    private void getIsMidi() {
        MusicEntity musicEntity = musicPlayer2.getCurrentPlayEntity();
        if (musicEntity.getAduList() != null && musicEntity.getAduList().size() > 0) {
            isMidi = "midi".equals(musicEntity.getAduList().get(musicPlayer2.getmCurrentPlayIndex()).getLb());
            musicPlayer2.setIsMidi(isMidi);
        }else {
            isMidi = "midi".equals(musicEntity.getLb());
            musicPlayer2.setIsMidi(isMidi);
        }

    }

    /**
     * 更新最顶部信息
     */
    private void updateUI() {
        // Only title and author are set here; a null entity leaves the previous text on screen.
        MusicEntity musicEntity = musicPlayer2.getCurrentPlayEntity();
        if (musicEntity == null) {
            return;
        }

        tvQupuName.setText(Helper.StrUtil.getSaleString(musicEntity.getTitle()));
        tvQupuAuth.setText(Helper.StrUtil.getSaleString(musicEntity.getAuthorName()));
    }

    /**
     * 更新详细信息
     */
    private void updateDetailUI() {
        // Fills the pages, like state, comment count (blank when 0) and the current audio's name.
        // A null or literal "null" audio name falls back to the title, and ".mp3" or ".mid" is
        // removed, so "song.mp3" shows as "song".
        MusicEntity musicEntity = musicPlayer2.getCurrentPlayEntity();
        if (musicEntity == null) {
            return;
        }
        initViewPager(musicEntity.getPictures());
        Helper.Business.setLoveTopStyle(mLikeCountTv, musicEntity.isLike(), musicEntity.getLikeNum());
        mCommentCountTv.setText(musicEntity.getCommentNum() > 0 ? Helper.StrUtil.formatCounts(musicEntity.getCommentNum()) : "");

        if ((musicEntity.getAduList() != null) && (musicEntity.getAduList().size() > 0)) {
            String musicName = musicEntity.getAduList().get(musicPlayer2.getmCurrentPlayIndex()).getAduName();
            if (musicName == null || "null".equals(musicName)) {
                musicName = musicEntity.getTitle();
            }
            try {
                // The midi helper's path is replaced only when it differs from the current audio
                // URL; an exception here is ignored so the name below is still set.
                if (!musicEntity.getAduList().get(musicPlayer2.getmCurrentPlayIndex()).getAduUrl().equals(musicPlayer2.midiHelp.getMidiPath())) {
                    musicPlayer2.midiHelp.setMidiPath(musicEntity.getAduList().get(musicPlayer2.getmCurrentPlayIndex()).getAduUrl());
                }
            } catch (Exception e) {

            }
            mMusicNameTv.setText(Helper.StrUtil.getSaleString(musicName.replace(".mp3", "").replace(".mid", "")));
        }
    }

    /**
     * MP3
     * 设置初始播放进度
     */
    public void setInitPlayStatus() {
        // Applies only to MP3 audio; it returns at once while isMidi is true.
        if (isMidi){
            return;
        }
        if (musicPlayer2 != null && musicPlayer2.isPlaying()) {
            long progress = musicPlayer2.getCurrentProgress();
            long duration = musicPlayer2.getCurrentDuration();
            // Progress is the played fraction scaled to the bar: 30000 of 120000 ms on a bar with
            // max 100 gives 25. A duration of 0 gives 0 rather than dividing by zero.
            mSeekBar.setProgress(duration == 0 ? 0 : (int) ((progress * 1.0 / duration) * mSeekBar.getMax()));
            mSeekBar.setSecondaryProgress(0);
            mLeftTimeTv.setText(stringForTime((int) progress));
            mRightTimeTv.setText(stringForTime((int) duration));
        } else {
            mSeekBar.setProgress(0);
            mSeekBar.setSecondaryProgress(0);
            mLeftTimeTv.setText("00:00");
            mRightTimeTv.setText("00:00");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If playback continues, the current index and list go back to the player so the floating
        // view can carry on, with a toast when the overlay permission is missing. Otherwise the
        // play index is reset to 0.
        if (musicPlayer2.isPlaying()) {
            mIntentData.setChoiceIndex(musicPlayer2.getCurrentIndex());
            musicPlayer2.setmIntentData(mIntentData);
            if (!PermissionUtils.checkPermission(this)){
                showSureDialog();
            }
            FloatViewHelper.getInstance(this).showMusicFloat();
        } else {
            musicPlayer2.setmCurrentPlayIndex(0, false);
        }
        // The callback is removed so the singleton player stops calling into this destroyed
        // screen; both network requests are disposed.
        MusicPlayer2.getInstance(this).removeCallback(this);
        stopDetailRequest();
        stopRequest();


    }

    private void showSureDialog() {
        toast("即将进入后台播放,请打开「显示在其他应用上层」的权限。", Toast.LENGTH_LONG);
    }

    /**
     * Disposes the like request and clears the field, which lets toggleMusicLike start a new one.
     */
    private void stopRequest() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }

        mDisposable = null;
    }

    /**
     * 点赞或取消点赞
     */
    private void toggleMusicLike() {
        // Returns at once while a like request is running. On any successful response the body is
        // not examined: the local like state is flipped and the count moves by one, so "not liked,
        // 7" becomes "liked, 8".
        MusicEntity musicEntity = musicPlayer2.getCurrentPlayEntity();
        if (musicEntity == null) {
            return;
        }
        if ((mDisposable != null) && (!mDisposable.isDisposed()))
            return;
        RetrofitManager.getApi(MusicLibApi.class)
                .toggleMusicLike(Helper.StrUtil.getSaleString(musicEntity.getId()))
                .subscribeOn(Schedulers.newThread())
                .map(MResponse::getRawData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<String>(this) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(String jsonStr) {
                        // Clearing the request first allows the next tap even before the view is
                        // updated.
                        stopRequest();
                        musicEntity.setLike(!musicEntity.isLike());
                        if (musicEntity.isLike()) {
                            musicEntity.setLikeNum(musicEntity.getLikeNum() + 1);
                        } else {
                            musicEntity.setLikeNum(musicEntity.getLikeNum() - 1);
                        }
                        Helper.Business.setLoveTopStyle(mLikeCountTv, musicEntity.isLike(), musicEntity.getLikeNum());
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On failure, only the request is cleared; the like state and count are
                        // not changed.
                        stopRequest();
                    }
                });
    }

    /**
     * 到评论列表界面
     */
    private void jumpMusicComment() {
        MusicEntity musicEntity = musicPlayer2.getCurrentPlayEntity();
        if (musicEntity == null) {
            return;
        }
        // The comment screen gets the entity the player currently holds; nothing happens without
        // one.
        startActivity(MusicCommentListActivity.getIntent(this, musicEntity));
    }

    /**
     * 到视频界面
     */
    private void jumpStartVideo() {
        // Needs at least one video and a connected device; without a connection the connection
        // screen opens instead. A single video starts directly, and several show a picker whose
        // index selects the video and midi URLs.
        MusicEntity entity = musicPlayer2.getCurrentPlayEntity();
        if ((entity != null) && (entity.getVodList() != null) && (entity.getVodList().size() > 0)) {
            if (!(GlobalUtils.isConnetBle || GlobalUtils.isConnetWifi)) {
                Intent intent = new Intent(this, BleConnectDialogActivity.class);
                startActivity(intent);
                return;
            }
            if (entity.getVodList().size() == 1) {
                goVideo(entity.getVodList().get(0).getVodUrl(), entity.getVodList().get(0).getMidUrl());
            } else {
                SelectVideoDialog dialog = SelectVideoDialog.newInstance(entity.getVodList());
                dialog.show(getSupportFragmentManager(), "SelectVideo");
                dialog.setDialogCallBack(index -> goVideo(entity.getVodList().get(index).getVodUrl(), entity.getVodList().get(index).getMidUrl()));
            }

        } else {
            Toast.makeText(MusicDetailNewActivity.this, "该曲谱暂无视频", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Whether the player was playing just before goVideo paused it; read when the video screen
     * returns.
     */
    private boolean mBeforeJumpVideoIsPlaying;

    private void goVideo(String videoUrl, String midiUrl) {
        // The playing state is recorded before pausing. Playback is restarted on return only if it
        // was playing then and has not already resumed.
        mBeforeJumpVideoIsPlaying = musicPlayer2.isPlaying();
        // The pause method matches the current audio type.
        if (isMidi) {
            musicPlayer2.MidiPause();
        } else {
            musicPlayer2.Mp3Pause();
        }
        Intent intent = VideoActivity.getIntent(this, videoUrl, midiUrl);
        getActivityForResult().startForResult(intent, (requestCode, resultCode, data) -> {
            // Already-resumed playback is not toggled, which would stop it again.
            if (!musicPlayer2.isPlaying() && mBeforeJumpVideoIsPlaying) {
                musicPlayer2.togglePlay();

            }

        });
    }

    /**
     * 评论数修改事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MusicCommentCountChangeEvent event) {
        // Adds one to the comment count of the first list entry whose id matches the event's id; a
        // null event or empty id skips this. The current entity's pages and count are then shown
        // again in either case.
        String musicId = event == null ? null : event.musicId;
        if (!TextUtils.isEmpty(musicId)) {
            if (mIntentData != null && Helper.SetUtil.isListValid(mIntentData.getMusicList())) {
                for (MusicEntity musicEntity : mIntentData.getMusicList()) {
                    if (musicId.equals(musicEntity.getId())) {
                        musicEntity.setCommentNum(musicEntity.getCommentNum() + 1);
                        break;
                    }
                }
            }

        }
        MusicEntity entity = musicPlayer2.getCurrentPlayEntity();
        if (entity != null) {
            initViewPager(entity.getPictures());
            mCommentCountTv.setText(entity.getCommentNum() > 0 ? Helper.StrUtil.formatCounts(entity.getCommentNum()) : "");
        }
    }

    private void stopDetailRequest() {
        if ((mDetailDisposable != null) && !(mDetailDisposable.isDisposed())) {
            mDetailDisposable.dispose();
        }
        mDetailDisposable = null;
    }

    /**
     * 获取详情
     */
    private void requestMusicDetail() {
        // The previous detail request is disposed first, and the entity captured here is the one
        // the result is merged into.
        stopDetailRequest();
        MusicEntity musicEntity = musicPlayer2.getCurrentPlayEntity();
        if (musicEntity != null) {
            RetrofitManager.getApi(MusicLibApi.class)
                    .musicDetail(Helper.StrUtil.getSaleString(musicEntity.getId()))
                    .subscribeOn(Schedulers.newThread())
                    .map(MResponse::getRawData)
                    .map(MusicLibJson::parserMusicDetail)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ObserverAdapter<MusicEntity>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            mDetailDisposable = d;
                        }

                        @Override
                        public void onNext(MusicEntity entity) {
                            stopDetailRequest();
                            // A result whose id is empty or belongs to another entity is ignored,
                            // so a late response for an earlier track does not overwrite the
                            // current one.
                            if (!TextUtils.isEmpty(entity.getId()) && entity.getId().equals(musicEntity.getId())) {
                                musicEntity.setLike(entity.isLike());
                                musicEntity.setLikeNum(entity.getLikeNum());
                                musicEntity.setCommentNum(entity.getCommentNum());
                                musicEntity.setPictures(entity.getPictures());
                                musicEntity.setVodList(entity.getVodList());
                                musicEntity.setAduList(entity.getAduList());
                                musicEntity.setAduUrl(entity.getAduUrl());
                                musicEntity.setTonality(entity.getTonality());
                                // After the merge the audio list may have changed, so isMidi is
                                // recomputed before the views, and getIsSwitch decides whether
                                // setMusicInfo reloads key and tempo.
                                getIsMidi();
                                updateDetailUI();
                                setMusicInfo(getIsSwitch());
                                setMidiTools();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            stopDetailRequest();
                        }
                    });
        }
    }

    /**
     * MP3
     * 更新播放进度
     */
    @Override
    public void onPlayProgress(long position, long duration) {
        // The thumb is left alone while the user drags it, but the time labels keep updating.
        if (mCanUpdateProgress) {
            mSeekBar.setProgress(duration == 0 ? 0 : (int) ((position * 1.0 / duration) * mSeekBar.getMax()));
        }

        mLeftTimeTv.setText(stringForTime((int) position));
        mRightTimeTv.setText(stringForTime((int) duration));
    }

    /**
     * 格式化播放时长
     */
    public String stringForTime(int timeMs) {
        // Times are truncated to whole seconds. 65000 ms gives "01:05" and 3725000 ms gives 3725
        // s, shown as "1:02:05"; minutes are taken modulo 60 only because hours get their own
        // field.
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }

    /**
     * On a track switch at play index 0 the detail is fetched first, and its result drives the
     * screen. In every other case the entity the player already holds is shown right away.
     */
    @Override
    public void onPlayStart(boolean isSwitch) {
        Log.e(TAG, "onPlayStart");
        updateUI();
        if (isSwitch && musicPlayer2.getmCurrentPlayIndex() == 0) {
            requestMusicDetail();
        } else {
            getIsMidi();
            setMidiTools();
            updateDetailUI();
            setMusicInfo(isSwitch);
        }
    }

    @Override
    public void onPlaying() {
        Log.e(TAG, "onPlaying");
        mPlayBtn.setImageResource(R.drawable.icon_pause);
    }

    @Override
    public void onPlayResume() {
        Log.e(TAG, "onPlayResume");

        mPlayBtn.setImageResource(R.drawable.icon_pause);
    }

    @Override
    public void onPlayPause() {
        Log.e(TAG, "onPlayPause");
        mPlayBtn.setImageResource(R.drawable.icon_play);
    }

    @Override
    public void onPlayComplete() {
        Log.e(TAG, "onPlayComplete");
        // With tvXunhuan checked the pause icon stays on completion; otherwise the play icon is
        // shown.
        mPlayBtn.setImageResource(tvXunhuan.isChecked() ? R.drawable.icon_pause : R.drawable.icon_play);
    }

    @Override
    public void onPlayError() {
        Log.e(TAG, "onPlayError");
        mPlayBtn.setImageResource(R.drawable.icon_play);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen and the key is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
public void OnEvent(BusEvent event){
    Log.d("jumper", "OnEvent: "+event.getMsg()+event.getMsg().equals("getVol"));
        if (event.getMsg().equals("getVol")){
            int vol = (int) event.getData();
            if (vol==3){
                GlobalUtils.volumejb =3;
            }else{
                if (vol==15){
                    GlobalUtils.volumejb = 1;
                }else {
                    GlobalUtils.volumejb = 2;
                }
            }
        }
    }


}
