package com.example.br_com_belrelia_totem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ICancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.ILayoutResultCallback;
import android.print.IPrintDocumentAdapter;
import android.print.IPrintManager;
import android.print.IWriteResultCallback;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;

import com.belrelia.dtefmobile.config.CConfig;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/** Starts the totem (MainActivity) and plays its Dart side over the Flutter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final MethodChannel dart = new MethodChannel(
            activity.getFlutterEngine().getDartExecutor().getDartMessenger(), MainActivity.CHANNEL);

    private Object call(String method, Map<String, String> arguments) throws InterruptedException {
        List<Object> answer = new ArrayList<>();
        dart.invokeMethod(method, arguments, new MethodChannel.Result() {
            public void success(Object result) {
                answer.add(result);
            }

            public void notImplemented() {
                answer.add(method);
            }
        });
        while (answer.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer.get(0);
    }

    @Test
    public void saleSendsMessagesThenResult() throws Exception {
        List<String> fromAndroid = new ArrayList<>();
        dart.setMethodCallHandler((call, result) -> fromAndroid.add(call.method + ":" + call.argument("message")));
        CConfig config = new CConfig(activity);
        config.putString("Provedor", "SITEF");
        config.putString("EnderecoServidor", "localhost");
        Map<?, ?> result = (Map<?, ?>) call("sale", Map.of("amount", "2500"));
        assertTrue(fromAndroid.contains("authenticate:Insira ou passe o cartao"));
        assertEquals(true, result.get("success"));
        assertTrue(result.get("ComprovanteCliente").toString().contains("R$ 25,00"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, BiConsumer<String, Object[]> calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            calls.accept(m.getName(), a);
            return null;
        });
    }

    @Test
    public void printsPdfThroughPrintManager() throws Exception {
        // Android's ActivityThread makes the activity its context's outer context; Robolectric does not.
        ReflectionHelpers.callInstanceMethod(activity.getBaseContext(), "setOuterContext",
                ReflectionHelpers.ClassParameter.from(Context.class, activity));
        // The print spooler: takes each job's adapter, lays it out, then writes it.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
        List<IPrintDocumentAdapter> jobs = new ArrayList<>();
        ShadowServiceManager.addBinderService(Context.PRINT_SERVICE, IPrintManager.class,
                fake(IPrintManager.class, (m, a) -> jobs.add((IPrintDocumentAdapter) a[1])));
        List<String> events = new ArrayList<>();
        boolean[] cancel = {false};
        BiConsumer<String, Object[]> spooler = (m, a) -> {
            events.add(m + (a[0] instanceof PrintDocumentInfo ? ((PrintDocumentInfo) a[0]).getPageCount() : ""));
            if (cancel[0] && a[0] instanceof ICancellationSignal) {
                CancellationSignal.fromTransport((ICancellationSignal) a[0]).cancel();
            }
        };
        File pdf = new File(activity.getCacheDir(), "danfe.pdf");
        File out = new File(activity.getCacheDir(), "out.pdf");
        byte[] bytes = "%PDF-1.4 totem".getBytes();
        Files.write(pdf.toPath(), bytes);

        call("printPdf", Map.of("path", pdf.getPath()));
        call("printPdf", Map.of("path", "missing.pdf"));
        // Step 3 has no destination: a failure without a message.
        for (int step = 0; step < 4; step++) {
            cancel[0] = step == 1;
            IPrintDocumentAdapter adapter = jobs.get(step == 2 ? 1 : 0);
            adapter.layout(null, new PrintAttributes.Builder().build(),
                    fake(ILayoutResultCallback.class, spooler), new Bundle(), step);
            shadowOf(Looper.getMainLooper()).idle();
            adapter.write(new PageRange[]{PageRange.ALL_PAGES}, step == 3 ? null : ParcelFileDescriptor.open(out,
                    ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY),
                    fake(IWriteResultCallback.class, spooler), step);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("onLayoutStarted", "onLayoutFinished1", "onWriteStarted", "onWriteFinished",
                "onLayoutStarted", "onLayoutCanceled", "onWriteStarted", "onWriteCanceled",
                "onLayoutStarted", "onLayoutFinished1", "onWriteStarted", "onWriteFailed",
                "onLayoutStarted", "onLayoutFinished1", "onWriteStarted", "onWriteFailed"), events);
        assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));
    }
}
