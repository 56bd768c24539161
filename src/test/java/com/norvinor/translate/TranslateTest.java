package com.norvinor.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norvinor.Hosts;
import com.norvinor.MainActivity;
import com.norvinor.stub.BoxServer;
import com.norvinor.translate.model.TranslateParams;
import com.norvinor.translate.net.FormData;
import com.norvinor.translate.sign.RequestSigner;
import com.norvinor.translate.util.FileUtils;
import com.norvinor.translate.util.HtmlEntityUtils;
import com.norvinor.translate.util.PrefsUtils;
import com.norvinor.translate.view.LassoOverlay;
import com.norvinor.translate.view.TranslateViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The translator as the floating menu's 翻译 item starts it on the game. */
@RunWith(RobolectricTestRunner.class)
public class TranslateTest {
    private MainActivity game;

    @Before
    public void setUp() throws Exception {
        // A new process: the translator is a singleton that lives as long as the app.
        Hosts.setStatic(TranslateManager.class, "instance", null);
        BoxServer.awaitRunning();
        Hosts.setUpDevice();
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void shutDown() {
        // Shutdown removes the overlay and clears the controller, so no view or thread carries
        // over into the next test.
        TranslateController.getInstance().shutdown();
    }

    @Test
    public void settingsFromBoxFileThenOverlayAsksForCapture() throws Exception {
        File data = new File(TranslateDataStore.getDataFilePath());
        data.getParentFile().mkdirs();
        // The box's data file holds the app id on its first line and the secret on its second.
        Files.write(data.toPath(), "20240001\nstubsecret0001".getBytes(StandardCharsets.UTF_8));

        TranslateController.getInstance().init(game);
        Hosts.idle(100);
        View panel = Hosts.windows(game).get(0);
        assertEquals("20240001", ((EditText) panel.findViewWithTag("appIdView")).getText().toString());
        assertEquals("stubsecret0001", TranslatePrefs.getAppSecret(game));
        panel.findViewWithTag("enView").performClick();
        // sumView selects result layout 0, which shows one combined text. Layout 1 draws texts at
        // their places.
        panel.findViewWithTag("sumView").performClick();
        assertEquals("en", TranslateController.getInstance().getLanguage());
        assertEquals(0, TranslatePrefs.getResultLayout(game));
        // The apply link opens a browser through ACTION_VIEW.
        panel.findViewWithTag("applyApiView").performClick();
        assertEquals(Intent.ACTION_VIEW, Hosts.nextStarted(game).getAction());

        ((EditText) panel.findViewWithTag("appSecretView")).setText("");
        panel.findViewWithTag("startTranslateView").performClick();
        assertEquals("请先输入百度图片翻译API的ID和密钥！", ShadowToast.getTextOfLatestToast());
        ((EditText) panel.findViewWithTag("appSecretView")).setText("stubsecret0001");
        panel.findViewWithTag("startTranslateView").performClick();
        Hosts.idle(100);
        // The settings panel window closes once the overlay is up. The overlay sits in the
        // activity's content view, not in a window.
        assertTrue(Hosts.windows(game).isEmpty());
        TranslateViewGroup overlay = overlay();
        assertTrue(texts(overlay).contains("点击开始翻译"));

        // A tap on the selection asks for screen capture; a refusal says so.
        tap(overlay);
        Intent ask = captureRequest();
        // The request must be MediaProjectionManager's own capture intent, since only that one
        // yields a projection.
        assertEquals(((android.media.projection.MediaProjectionManager) game.getSystemService(
                android.content.Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent().getComponent(), ask.getComponent());
        Hosts.returnResult(game, ask, Activity.RESULT_CANCELED, null);
        assertTrue(texts(overlay).contains("请授予录屏权限"));
        // Accepted, the host gives no projection: the overlay says so and nothing breaks.
        tap(overlay);
        Intent again = captureRequest();
        // RESULT_OK with an empty intent gives no usable projection. The overlay must report that
        // instead of crashing.
        Hosts.returnResult(game, again, Activity.RESULT_OK, new Intent());
        assertTrue(texts(overlay).contains("无法获取录屏权限"));

        TranslateController.getInstance().shutdown();
        assertNull(overlayOrNull());
        assertFalse(TranslateController.getInstance().isInitialized());
    }

    @Test
    public void capturedScreenIsCroppedUploadedSignedAndDrawn() throws Exception {
        TranslateViewGroup first = start("stubsecret0001", 1);
        // Handing in a full-size bitmap skips the projection entirely.
        TranslateManager.getInstance().onCaptureSuccess(screenshot(first));
        Hosts.waitFor(() -> texts(first).contains("图片"));
        Rect selection = new Rect();
        first.getSelectionRect(selection, false);
        // The label reads "图片 W×H：source → target" with the selection's size. A 300×200 selection
        // gives "图片 300×200：auto → zh".
        assertTrue(texts(first), texts(first).contains("图片 " + selection.width() + "×" + selection.height() + "：auto → zh"));
        File shots = game.getExternalFilesDir("screenshot");
        // Screenshots written for upload are deleted afterwards, so the folder ends up empty.
        Hosts.waitFor(() -> shots.list().length == 0);
        TranslateController.getInstance().shutdown();

        // One text in layout 0; a wrong secret shows the API's error.
        TranslateViewGroup shown = start("wrong", 0);
        TranslateManager.getInstance().onCaptureSuccess(screenshot(shown));
        Hosts.waitFor(() -> texts(shown).contains("错误码54001"));
    }

    @Test
    public void signRules() throws Exception {
        TranslateParams params = new TranslateParams("id1", "secret");
        FormData form = new FormData().addField("salt", "5").addField("cuid", "APICUID").addField("mac", "mac");
        // The signature is the lowercase md5 of appid + salt + cuid + mac + secret, here
        // "id15APICUIDmacsecret".
        assertEquals(FileUtils.md5Hex("id15APICUIDmacsecret").toLowerCase(), RequestSigner.buildSignature(params, form));
        File image = File.createTempFile("shot", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        form.addFile("image", image, "image/png");
        String imageMd5 = FileUtils.md5File(image).toLowerCase();
        assertEquals("5289df737df57326fcdd22597afb1fac", imageMd5);
        // With an image attached, the image file's md5 goes right after the app id.
        assertEquals(FileUtils.md5Hex("id1" + imageMd5 + "5APICUIDmacsecret").toLowerCase(), RequestSigner.buildSignature(params, form));
        // Without params there is no secret, and the signature is empty.
        assertEquals("", RequestSigner.buildSignature(null, form));
    }

    @Test
    public void errorMessagesAndEntityDecoding() throws Exception {
        Method message = TranslateManager.class.getDeclaredMethod("errorMessage", int.class);
        message.setAccessible(true);
        // 54003 has its own text. Other codes either carry the code with a pointer to support or
        // fall back to "unknown, retry".
        assertEquals("请降低您的调用频率", message.invoke(null, 54003));
        assertEquals("错误码54001，请联系示例客服", message.invoke(null, 54001));
        assertEquals("未知错误1，请重试", message.invoke(null, 1));
        // Decimal entities such as &#12290; and &#20320; become characters. &#39; stays as
        // written, as do the hex and malformed forms. A lone ';' or '&' passes through.
        assertEquals("你好。", HtmlEntityUtils.decodeHtmlEntities("你好&#12290;"));
        assertEquals("a&#39;b", HtmlEntityUtils.decodeHtmlEntities("a&#39;b"));
        assertEquals("a;b & c你;", HtmlEntityUtils.decodeHtmlEntities("a;b & c&#20320;;"));
        assertEquals("&#x4F60; &#abcde;", HtmlEntityUtils.decodeHtmlEntities("&#x4F60; &#abcde;"));
    }

    @Test
    public void screenshotSmallerThanTheViewIsCroppedWithAnOffset() throws Exception {
        // processScreenshot maps a partial screenshot only when the caller supplies the capturer.
        TranslatePrefs.setResultLayout(game, 1);
        // The capturer callback does nothing here. It only has to be non-null for
        // processScreenshot to accept a partial screenshot.
        TranslateManager.getInstance().startWithViews(game, "20240001", "stubsecret0001", null, (path, request) -> { });
        Hosts.idle(100);
        TranslateViewGroup overlay = overlay();
        Rect selection = new Rect();
        overlay.getSelectionRect(selection, false);
        Method process = TranslateManager.class.getDeclaredMethod("processScreenshot", Bitmap.class, Rect.class);
        process.setAccessible(true);
        // A screenshot that covers the view from the selection's middle rightwards: the upload is
        // cropped to its part, and results are drawn shifted by the uncovered left part.
        Rect part = new Rect(selection.centerX(), 0, overlay.getWidth(), overlay.getHeight());
        Bitmap shot = Bitmap.createBitmap(part.width(), part.height(), Bitmap.Config.ARGB_8888);
        process.invoke(TranslateManager.getInstance(), shot, part);
        Hosts.waitFor(() -> texts(overlay).contains("图片"));
        assertTrue(texts(overlay), texts(overlay).contains("图片 " + (selection.right - part.left) + "×"));
        // A screenshot outside the selection is refused.
        Rect outside = new Rect(selection.right + 1, 0, overlay.getWidth(), overlay.getHeight());
        process.invoke(TranslateManager.getInstance(), Bitmap.createBitmap(outside.width(), outside.height(), Bitmap.Config.ARGB_8888), outside);
        assertTrue(texts(overlay).contains("截图出错:截图不在屏幕内"));

        // Started again without a capturer, a tap asks for screen capture.
        TranslateController.getInstance().shutdown();
        tap(start("stubsecret0001", 1));
        assertNotNull(captureRequest());
    }

    @Test
    public void selectionSavedPastTheEdgeIsMovedBackIn() {
        // The saved location is left,top,width,height. A left of 5000 lies past the right edge, so
        // the selection is moved until its right edge meets the view's, keeping 120×90.
        PrefsUtils.putPref(game, "translate_view_location", "5000,100,120,90");
        TranslateViewGroup overlay = start("stubsecret0001", 1);
        Rect selection = new Rect();
        overlay.getSelectionRect(selection, false);
        assertEquals(new Rect(overlay.getWidth() - 120, 100, overlay.getWidth(), 190), selection);
    }

    /** The screen-capture prompt, the newest activity started for a result. */
    private Intent captureRequest() {
        org.robolectric.shadows.ShadowActivity.IntentForResult next;
        Intent last = null;
        // All started-for-result intents are drained, keeping the last one with requestCode >= 0.
        // A plain startActivity is recorded with -1.
        while ((next = org.robolectric.Shadows.shadowOf(game).getNextStartedActivityForResult()) != null) {
            last = next.requestCode >= 0 ? next.intent : last;
        }
        return last;
    }

    private TranslateViewGroup start(String secret, int layout) {
        TranslatePrefs.setAppId(game, "20240001");
        TranslatePrefs.setAppSecret(game, secret);
        TranslatePrefs.setResultLayout(game, layout);
        TranslateController.getInstance().init(game);
        TranslateController.getInstance().setLanguage("auto");
        TranslateController.getInstance().startTranslate();
        Hosts.idle(100);
        return overlay();
    }

    private static Bitmap screenshot(View overlay) {
        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        // A uniform colour gives the upload a non-empty image of the overlay's full size.
        bitmap.eraseColor(Color.rgb(20, 60, 40));
        return bitmap;
    }

    private static void tap(TranslateViewGroup overlay) {
        Rect selection = new Rect();
        overlay.getSelectionRect(selection, false);
        View lasso = overlay.getChildAt(0);
        assertTrue(lasso instanceof LassoOverlay);
        long t = SystemClock.uptimeMillis();
        // Down and up at one point 50 ms apart count as a tap on the selection, not a drag of the
        // lasso.
        lasso.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, selection.centerX(), selection.centerY(), 0));
        lasso.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, selection.centerX(), selection.centerY(), 0));
        Hosts.idle(500);
    }

    private TranslateViewGroup overlay() {
        TranslateViewGroup overlay = overlayOrNull();
        assertNotNull(overlay);
        return overlay;
    }

    private TranslateViewGroup overlayOrNull() {
        // The overlay is a child of the activity's content view, so it is searched for there.
        ViewGroup content = game.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TranslateViewGroup) {
                return (TranslateViewGroup) content.getChildAt(i);
            }
        }
        return null;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            // Only shown TextViews count, each followed by a newline. Hidden hints can then never
            // satisfy a contains() check.
            return view.isShown() ? ((TextView) view).getText().toString() + "\n" : "";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
