/*
 * Reads a resident ID card over NFC and returns its data to the calling activity. onCreate loads
 * the reader credentials and image mode from SpUtil, then calls nfcReadInit, either at once or
 * after READ_PHONE_STATE is granted. nfcReadInit authorizes the card reader singleton and builds a
 * single-top PendingIntent that points back to this activity. onResume enables foreground dispatch
 * and passes the current intent to resolvIntent, whose callbacks fill the text views, personMsg
 * and personHead. onClick packs these into JSON as the activity result, clears the stored
 * credentials and closes the page.
 */
package com.brivavio.nfcexcludeso;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.lannenex.AuthorCallBack;
import com.lannenex.DecodeHeadForNetCallBack;
import com.lannenex.NFCardReaderByRx;
import com.lannenex.ReadCallBack;
import com.lannenex.UserInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * NfcActivity
 * 身份证的读取页面
 */
public class NfcActivity extends Activity implements View.OnClickListener {
    //授权所需要的appKey和appSec，onCreate中会从SpUtil读取
    private String appKey = "YOUR_APP_KEY";
    private String appSec = "YOUR_APP_SECRET";
    /**
     * Chooses the head-photo decoder in headMsg: decodeImageForNet when true, local GetPicByBuff
     * when false; it is also passed to initForIMEI and getAuthor.
     */
    private Boolean isUseNetImage = false;//是否使用网络解析头像
    TextView readerstatText;
    TextView nameTv;
    ImageView headIv;
    private TextView idTV;
    private TextView sexTV;
    private TextView birTV;
    private TextView addTV;
    private TextView nationTv;
    private TextView authorTv;

    private Button sureBtn;

    private NfcAdapter mNfcAdapter;
    /**
     * Stays null when nfcReadInit never runs or stops at a missing adapter, and onResume treats
     * null as "do not enable dispatch".
     */
    private PendingIntent mNfcPendingIntent; // nfc感应区

    /**
     * Written only by successRead, so it holds the most recently read card until the page closes.
     */
    private UserInfo personMsg = null;
    /**
     * Reset to null at the start of each headMsg and set again only when one of the two decode
     * paths succeeds.
     */
    private Bitmap personHead = null;
    private String personHeadError = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc);
        readerstatText = findViewById(R.id.readerstatText);
        nameTv = findViewById(R.id.name_tv);
        headIv = findViewById(R.id.head_iv);
        sexTV = findViewById(R.id.sex_tv);
        birTV = findViewById(R.id.bir_tv);
        authorTv = findViewById(R.id.author_msg);
        addTV = findViewById(R.id.address_tv);
        nationTv = findViewById(R.id.nation_tv);
        idTV = findViewById(R.id.id_tv);
        sureBtn = findViewById(R.id.sure_btn);
        sureBtn.setOnClickListener(this);
        Log.e("测试获取appkey", SpUtil.getInstance().getString("appKey", ""));
        // These reads must come before nfcReadInit, which passes appKey, appSec and isUseNetImage
        // to the reader; a missing key yields an empty string.
        appKey = SpUtil.getInstance().getString("appKey", "");
        appSec = SpUtil.getInstance().getString("appSec", "");
        isUseNetImage = SpUtil.getInstance().getBoolean("isUseNetImage", false);
        // Request code 1 is the one onRequestPermissionsResult checks, so nfcReadInit runs in only
        // one of the two branches, never both.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
        } else {
            nfcReadInit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied entry blocks nfcReadInit, so no PendingIntent is made and the page cannot
        // read cards; an empty result array leaves isSuccess true and init still runs.
        if (requestCode == 1) {
            boolean isSuccess = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Log.e("NFC", "没有获取权限" + permissions[i]);
                    isSuccess = false;
                }
            }
            if (isSuccess) {
                nfcReadInit();
            }
        }
    }

    private void nfcReadInit() {
        // Both authorization callbacks only write to authorTv; card reading is not gated here on
        // success.
        NFCardReaderByRx.getInstance().initForIMEI( this, appKey, appSec,isUseNetImage, new AuthorCallBack() {
            @Override
            public void authorSuccess(String msg) {
                authorTv.setText("授权状态：授权成功" + msg);
            }

            @Override
            public void authorFailed(String msg) {
                authorTv.setText(String.format("授权状态：%s", msg));
            }
        });
        // 获取NFC硬件适配器
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // 判断设备是否支持NFC功能
        if (mNfcAdapter == null) {
            // Returning here skips the PendingIntent, so mNfcPendingIntent stays null and onResume
            // never calls into the null adapter.
            Toast.makeText(this, "不支持nfc功能", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!mNfcAdapter.isEnabled()) {
            // 判断NFC是否可用，如果不可用，提示用户启用NFC功能
            Toast.makeText(this, "请在系统设置中先启用NFC功能", Toast.LENGTH_SHORT).show();
            // Sends the user to the NFC settings screen and closes this page, so reading starts
            // only when it is opened again with NFC enabled.
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
            finish();
        }
        // 获取NFC感应区指向的句柄，当NFC标签靠近时用该NFC标签中的信息新建一个Intent，并传递给对应的Activity
        mNfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        try {
            // A dispatched tag arrives here while the activity is paused, and the onResume that
            // follows reads it through getIntent().
            setIntent(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The adapter is null on devices without NFC or when nfcReadInit has not run.
            if (mNfcAdapter != null) {
                //取消前台分发非常重要，当你离开这个activity还不取消代码的话会导致你的其他也设置前台分发的activity无法接收nfc信息
                mNfcAdapter.disableForegroundDispatch(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This check also keeps mNfcAdapter non-null here, because the PendingIntent is created
        // only after the adapter check passes.
        if (mNfcPendingIntent != null) {
            //开启前台分发之后当你扫其他带nfc标签的物体时候就不会跳出系统的选择意图框
            IntentFilter[] intentfilter = new IntentFilter[]{};
            mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, intentfilter, null);
            // Tag intents are only stored by onNewIntent, so the card is read on the resume that
            // follows its discovery. The launch intent also passes through, but resolvIntent ignores
            // any action that is not a tag or tech discovery.
            resolvIntent(getIntent());
        }
    }

    /**
     * 读取nfc数据
     * @param intent
     */
    synchronized void resolvIntent(Intent intent) {
        // Any exception thrown while parsing or inside readCardCore is only printed, so the views
        // keep their previous values.
        try {
            String intentActionType = intent.getAction();
            Log.e("nfc进度", intentActionType + "//" + NfcAdapter.ACTION_TECH_DISCOVERED + "//" + NfcAdapter.ACTION_TAG_DISCOVERED.equals(intentActionType));
            // Only tech and tag discovery are handled. Other actions, including a null action,
            // match neither equals call and do nothing.
            if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intentActionType) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(intentActionType)) {
                // 已读过的标签不在下次 onResume 时重读
                setIntent(new Intent());
                NFCardReaderByRx.getInstance().readCardCore(intent, new ReadCallBack() {
                    @Override
                    public void processBack(String proMsg) {
                        readerstatText.setText(proMsg);
                    }

                    @Override
                    public void errorBack(String errorMsg) {
                        readerstatText.setText(errorMsg);
                    }

                    @Override
                    public void successRead(UserInfo userInfo) {
                        // A non-null personMsg is what lets onClick return a result. Before the
                        // first successful read, the button only closes the page.
                        personMsg = userInfo;
                        nameTv.setText(userInfo.name);
                        nationTv.setText(userInfo.nation);
                        sexTV.setText(userInfo.sex);
                        idTV.setText(userInfo.id);
                        birTV.setText(userInfo.brithday);
                        addTV.setText(userInfo.address);

                    }

                    @Override
                    public void headMsg(String msg) {
                        // 先清掉上一张卡的头像
                        personHead = null;
                        headIv.setImageBitmap(null);
                        HeadPicUtils headPicUtils = new HeadPicUtils();
                        // The decoded bytes are the input to both decoders below.
                        byte[] wlt = headPicUtils.decodeImageByte(msg);
                        if (isUseNetImage) {
                            NFCardReaderByRx.getInstance().decodeImageForNet(wlt, new DecodeHeadForNetCallBack() {
                                @Override
                                public void decodeSuccess(Bitmap bitmap) {
                                    headIv.setImageBitmap(bitmap);
                                    personHead = bitmap;
                                }
                                @Override
                                public void decodeFailed(String msg) {
                                    readerstatText.setText(msg);
                                    personHeadError = msg;
                                }

                            });
                        } else {
                            // GetPicByBuff writes into this caller-allocated buffer and returns 1
                            // on success, and decodeByteArray then decodes the whole buffer
                            // length.
                            byte[] imageData = new byte[38862];
                            if (1 == headPicUtils.GetPicByBuff(wlt, imageData)) {
                                Bitmap mBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                                headIv.setImageBitmap(mBitmap);
                                personHead = mBitmap;
                            } else {
                                // On this path headIv stays empty, because it was cleared at the
                                // start of headMsg.
                                personHeadError ="头像解析失败,请切换到网络解析";
                                Log.e("nfc", "头像解析失败,请切换到网络解析");
                            }
                        }


                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity with result code 1 and data triggers re-authorization with the
        // current credentials, whatever the request code.
        if (resultCode == 1 && data != null) {
            NFCardReaderByRx.getInstance().getAuthor(appKey, appSec,isUseNetImage);
        }
    }

    @Override
    public void onClick(View v) {
        if (this.personMsg != null) {
            Log.e("发送信息",this.personMsg.sex+"");
            // The values are passed in the order of the MessageEvent constructor, including the
            // head bitmap, which is null if decoding failed.
            String json = new Gson().toJson(new MessageEvent(
                    personMsg.exper,
                    personMsg.sex,
                    personMsg.brithday,
                    personMsg.name,
                    personMsg.nation,
                    personMsg.issue,
                    personMsg.id,
                    personMsg.address,
                    personMsg.exper2,
                    personHead
            ));
            Intent intent = new Intent();
            // The caller receives the JSON string under the "androidData" extra, with result code
            // 1.
            intent.putExtra("androidData",json);
            this.setResult(1,intent);
            // The credentials are removed only after a card result is returned, so the next
            // onCreate reads empty defaults unless they are stored again.
            SpUtil.getInstance().remove("appKey");
            SpUtil.getInstance().remove("appSec");
        }

        // With no card read, no result is set and the caller gets the default canceled result.
        this.finish();

    }

    /**
     * Builds an Observable that emits three strings and then completes, and subscribes to it with
     * an Observer that logs each callback.
     */
    private void test() {
        //1、创建被观察者 ObservableEmitter
        Observable<String> observabler = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                    // No scheduler is set, so these emissions run on the subscribing thread, and
                    // all logs appear in order inside the subscribe call.
                    e.onNext("RxJava：e.onNext== 第一次");
                    e.onNext("RxJava：e.onNext== 第二次");
                    e.onNext("RxJava：e.onNext== 第三次");
                    e.onComplete();
            }
        });
        //2、订阅被观察者
        observabler.subscribe(new Observer<String>() {
            //subscribe()后 返回观察者的实例d后 ，会执行该方法
            @Override
            public void onSubscribe(Disposable d) {
                Log.e("TAG","onSubscribe == 订阅");

            }

            //被观察者调用onNext() 会 执行该方法
            @Override
            public void onNext(String o) {
                Log.e("TAG", "onNext == " + o);
            }

            //被观察者调用onError() 会 执行该方法
            @Override
            public void onError(Throwable e) {
                Log.e("TAG", "onError == " + e.getMessage());
            }

            //被观察者调用onComplete() 会 执行该方法
            @Override
            public void onComplete() {
                Log.e("TAG",  "onComplete == " );
            }
        });
    }
}
