/*
 * Checks the reader's public behaviour under Robolectric. Authorization through init, initForSN
 * and initForIMEI, a read before authorization, and network photo decoding must each answer on the
 * main thread. The parser, hex, pack and encrypt helpers must give known results. Answers are
 * collected as text tagged with the thread they arrived on.
 */
package com.lannenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.os.Looper;

import nfc.core.CardCrypto;
import nfc.core.DeviceInfo;
import nfc.core.UserInfoParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class NFCardReaderByRxTest {
    /**
     * JUnit creates a new test object for each test, so this list starts empty every time.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // Resets the static reader so that authorization state from an earlier test does not leak
        // in.
        NFCardReaderByRx.instance = null;
    }

    /**
     * Polls for about five seconds while draining the main looper, then requires exactly count
     * answers and prints the list on a mismatch.
     */
    private void waitForAnswers(int count) throws InterruptedException {
        for (int i = 0; i < 100 && answers.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(answers.toString(), count, answers.size());
    }

    private void answer(String answer) {
        // Tagging each answer by looper lets the assertions prove that every callback ran on the
        // main thread.
        answers.add((Looper.myLooper() == Looper.getMainLooper() ? "main " : "other ") + answer);
    }

    /**
     * Each init variant is awaited before the next starts, so the three answers arrive in order.
     * Every answer must be a failure with a non-empty message, and the reader must stay
     * unauthorized.
     */
    @Test
    public void everyAuthorizationIsRefusedOnTheMainThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AuthorCallBack callBack = new AuthorCallBack() {
            @Override
            public void authorSuccess(String msg) {
                answer("success " + msg);
            }

            @Override
            public void authorFailed(String msg) {
                answer("failed " + msg);
            }
        };
        NFCardReaderByRx reader = NFCardReaderByRx.getInstance();
        reader.init(activity, "key-1", "secret-1", false, callBack);
        waitForAnswers(1);
        reader.initForSN(activity, "key-1", "secret-1", false, callBack);
        waitForAnswers(2);
        reader.initForIMEI(activity, "key-1", "secret-1", false, callBack);
        waitForAnswers(3);
        for (String answer : answers) {
            assertTrue(answer, answer.startsWith("main failed ") && answer.length() > "main failed ".length());
        }
        assertFalse(NFCardReaderByRx.isAuthorized());
    }

    /**
     * Without authorization, a read must answer once, through errorBack with 还未授权成功, and never
     * reach the reading callbacks.
     */
    @Test
    public void readingWhileNotAuthorizedAnswersWithTheAuthorizationMessage() throws Exception {
        NFCardReaderByRx.getInstance().readCardCore(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED), new ReadCallBack() {
            @Override
            public void processBack(String proMsg) {
                answer("process " + proMsg);
            }

            @Override
            public void errorBack(String errorMsg) {
                answer("error " + errorMsg);
            }

            @Override
            public void successRead(UserInfo userInfo) {
                answer("read");
            }

            @Override
            public void headMsg(String msg) {
                answer("head");
            }
        });
        waitForAnswers(1);
        assertEquals("main error 还未授权成功", answers.get(0));
    }

    /**
     * No photo service is reachable in the test, so decoding 1024 zero bytes must fail on the main
     * thread with some message. 12 is the length of "main failed ".
     */
    @Test
    public void netDecodingWithNoPhotoServiceFails() throws Exception {
        NFCardReaderByRx.getInstance().decodeImageForNet(new byte[1024], new DecodeHeadForNetCallBack() {
            @Override
            public void decodeSuccess(Bitmap bitmap) {
                answer("success");
            }

            @Override
            public void decodeFailed(String msg) {
                answer("failed " + msg);
            }
        });
        waitForAnswers(1);
        assertTrue(answers.get(0), answers.get(0).startsWith("main failed ") && answers.get(0).length() > 12);
    }

    /**
     * Builds a 256-byte block the way the parser reads it. Each field is padded with spaces to
     * half its byte width in characters, encoded as UTF-16LE and copied at its offset. Bytes
     * 220-255 stay zero, and a field longer than its width is cut at the byte width.
     */
    private static byte[] textBlock(String... fields) {
        int[] lengths = {30, 2, 4, 16, 70, 36, 30, 16, 16};
        byte[] block = new byte[256];
        int offset = 0;
        for (int i = 0; i < lengths.length; i++) {
            StringBuilder field = new StringBuilder(fields[i]);
            // For example, the 30-byte name 张三 becomes 张三 followed by 13 spaces, 15 UTF-16 units
            // in all.
            while (field.length() < lengths[i] / 2) {
                field.append(' ');
            }
            System.arraycopy(field.toString().getBytes(StandardCharsets.UTF_16LE), 0, block, offset, lengths[i]);
            offset += lengths[i];
        }
        return block;
    }

    /**
     * The first card exercises every field, with codes 1 and 01. The second uses the top nation
     * code 56 and the non-date end 长期. The third uses sex code 9 and nation 99, which lies outside
     * 1..56 and stays raw.
     */
    @Test
    public void cardTextIsSplitTrimmedAndItsCodesNamed() {
        UserInfo info = UserInfoParser.parse(textBlock("张三", "1", "01", "19900101", "北京市东城区某街1号",
                "11010119900101001X", "北京市公安局东城分局", "20200101", "20400101"));
        assertEquals("张三", info.name);
        assertEquals("男", info.sex);
        assertEquals("汉", info.nation);
        assertEquals("19900101", info.brithday);
        assertEquals("北京市东城区某街1号", info.address);
        assertEquals("11010119900101001X", info.id);
        assertEquals("北京市公安局东城分局", info.issue);
        assertEquals("20200101", info.exper);
        assertEquals("20400101", info.exper2);

        info = UserInfoParser.parse(textBlock("李四", "2", "56", "", "", "", "", "", "长期"));
        assertEquals("女", info.sex);
        assertEquals("基诺", info.nation);
        assertEquals("长期", info.exper2);
        info = UserInfoParser.parse(textBlock("", "9", "99", "", "", "", "", "", ""));
        assertEquals("未说明", info.sex);
        assertEquals("99", info.nation);
    }

    @Test
    public void hexPackAndEncrypt() throws Exception {
        assertEquals("00FF9A10", DeviceInfo.toHexString(new byte[]{0, -1, (byte) 0x9a, 0x10}));
        assertNull(DeviceInfo.toHexString(null));
        assertArrayEquals(new byte[]{1, 2, 3}, CardCrypto.pack(new byte[]{1}, new byte[]{2, 3}));

        // Decrypts with an AES cipher built separately from the same MD5 key to confirm the
        // original hex text comes back. It then checks that a different key gives different bytes.
        byte[] sealed = CardCrypto.encrypt("key-1", "0102030405060708");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        byte[] key = MessageDigest.getInstance("MD5").digest("key-1".getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        assertEquals("0102030405060708", new String(cipher.doFinal(sealed), StandardCharsets.US_ASCII));
        assertNotEquals(DeviceInfo.toHexString(sealed), DeviceInfo.toHexString(CardCrypto.encrypt("key-2", "0102030405060708")));
    }
}
