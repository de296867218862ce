package com.wp.ui.common;

import static com.wp.hook.HudServiceTestBase.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import app.state.HudState;
import app.ui.FileHost;
import stubs.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class CustomerQRCodeActivityTest {
    private static final String PATH = "/prod-api/api/customer/qrcode";

    @Test
    public void showsFreshQrThenKeepsCachedOneWhenBackendGivesNeither() throws Exception {
        BackendStandIn backend = BackendStandIn.shared();
        backend.reset();
        HudState.INSTANCE.backendBaseUrl = backend.baseUrl();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real PNG is needed so that the image view ends up with a decoded drawable.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        backend.set("qr", "{\"imageUrl\":\"" + FileHost.serve("qr.png", png.toByteArray())
                + "\",\"wechatId\":\"wx-100\",\"updatedAt\":\"2026-01-01\"}");

        ActivityController<CustomerQRCodeActivity> first = Robolectric.buildActivity(CustomerQRCodeActivity.class).setup();
        CustomerQRCodeActivity a = first.get();
        await(() -> "客服微信：wx-100".equals(a.wechatView.getText().toString()), 10000);
        assertNotNull(a.qrImageView.getDrawable());
        first.pause().stop().destroy();

        backend.set("qr", "{}");
        // The count is taken before the start, so the wait below sees this activity's own request.
        int calls = backend.count(PATH);
        CustomerQRCodeActivity b = Robolectric.buildActivity(CustomerQRCodeActivity.class).setup().get();
        // The cached code shows at once and stays after the empty answer.
        assertEquals("客服微信：wx-100", b.wechatView.getText().toString());
        assertNotNull(b.qrImageView.getDrawable());
        await(() -> backend.count(PATH) > calls, 10000);
        // A counted request does not mean its answer has been applied, so a short pause and an
        // idle let any update reach the views before the final checks.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("客服微信：wx-100", b.wechatView.getText().toString());
        assertNotNull(b.qrImageView.getDrawable());
    }
}
