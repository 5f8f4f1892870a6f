/*
 * Exercises several helpers through their public results only: SplineCurve's waveforms, point
 * storage, sorting, spline building and text form; RequestSender building one ApiRequest per call;
 * GstUtils.formatRelativeDate; and InsetsAnimationFactory's animation values.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import androidx.constraintlayout.core.motion.utils.CurveFit;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void splineCurveEvaluatesAddsSortsBuildsAndLists() {
        SplineCurve s = new SplineCurve() {};
        // Row w holds the expected values for waveform code w at phases 0, 0.25 and 0.5, compared
        // within 1e-6.
        float[][] want = {{0, 1, 0}, {0, 1, 1}, {1, .75f, .5f}, {0, .5f, -1}, {0, -.5f, 1}, {1, 0, -1}, {0, 1, 0}, {0, 1, 0}};
        for (int w = 0; w < want.length; w++) {
            s.waveform = w;
            for (int i = 0; i < 3; i++) assertEquals("code " + w + " phase " + i, want[w][i], s.evaluate(i * .25f), 1e-6);
        }
        s.waveform = 0;
        int[] t = {500, 100, 900, 300, 100, 700, 200, 800, 600, 400};
        // Ten points in shuffled time order, with time 100 twice; each point's values are t, -t
        // and t / 2, and only the fourth point passes waveform code 5.
        for (int i = 0; i < t.length; i++) s.addPoint(t[i], t[i], -t[i], i == 3 ? 5 : i % 3, t[i] / 2f);
        assertEquals(10, s.pointCount);
        // The waveform is expected to be 5 after the adds, even though the last point passes 0.
        assertEquals(5, s.waveform);
        // Before build the points are still in insertion order, so index 2 is the 900 point.
        assertEquals(900, s.times[2]);
        assertEquals(-900, s.values[2][1], 0);
        s.build(CurveFit.LINEAR);
        // The two points at time 100 give one spline time point, so ten points yield nine.
        assertEquals(9, s.spline.getTimePoints().length);
        double[] pos = new double[3];
        for (int k = 0; k < 9; k++) {
            int time = (k + 1) * 100;
            // After build the times are sorted as 100, 100, 200 and so on, so for k above 0 index
            // k + 1 holds (k + 1) * 100.
            assertEquals(time, s.times[k + (k > 0 ? 1 : 0)]);
            // The spline's time axis is the time divided by 100, so 300 maps to 3.
            assertEquals(k + 1, s.spline.getTimePoints()[k], 1e-9);
            s.spline.getPos(k + 1, pos);
            assertArrayEquals(new double[]{time, -time, time / 2.0}, pos, 1e-9);
        }
        SplineCurve c = new SplineCurve() {};
        c.setLabel("k");
        c.addPoint(250, .5f, 1.25f, 0, 3.75f);
        String str = c.toString();
        assertTrue(str, str.startsWith("k[250 , ") && str.contains("0.5") && str.contains("1.25") && str.contains("3.75"));
    }

    @Test
    public void requestSenderBuildsARequestPerCall() {
        List<ApiRequest> got = new ArrayList<>();
        List<CompletionCallback> done = new ArrayList<>();
        ApiContext ctx = new ApiContext() {};
        AuthInfo auth = new AuthInfo() {};
        RequestListener l = new RequestListener() {};
        // The executor lambda records each request and callback instead of sending anything.
        RequestSender s = new RequestSender(ctx, "https://x/api", auth, l, (r, cb) -> {
            got.add(r);
            done.add(cb);
        });
        ApiCall a = new ApiCall() {}, b = new ApiCall() {};
        CompletionCallback cb = e -> {};
        s.send(a, cb);
        s.send(a, cb);
        s.handle(b);
        assertEquals(3, got.size());
        // Two sends of the same call still give two separate request objects, and send passes the
        // caller's callback through unchanged.
        assertNotSame(got.get(0), got.get(1));
        for (ApiRequest r : got) {
            assertSame(ctx, r.getContext());
            assertEquals("https://x/api", r.getUrl());
            assertSame(auth, r.getAuth());
            assertSame(l, r.getListener());
        }
        assertSame(a, got.get(1).getCall());
        assertSame(b, got.get(2).getCall());
        assertSame(cb, done.get(0));
        // The callback that handle supplies is called with an error only to show that doing so
        // does not throw.
        done.get(2).onComplete(new Exception("dropped"));
    }

    @Test
    public void formatRelativeDateSaysTodayYesterdayOrTheShortDate() {
        Context x = RuntimeEnvironment.getApplication();
        SimpleDateFormat tf = new SimpleDateFormat("HH:mm", Locale.US), df = new SimpleDateFormat("dd/MM/yy", Locale.US);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 5);
        assertEquals("Today 09:05", GstUtils.formatRelativeDate(x, c.getTimeInMillis(), tf, df));
        c.add(Calendar.DATE, -1);
        assertEquals("Yesterday 09:05", GstUtils.formatRelativeDate(x, c.getTimeInMillis(), tf, df));
        c.add(Calendar.DATE, -1);
        assertEquals(df.format(c.getTime()), GstUtils.formatRelativeDate(x, c.getTimeInMillis(), tf, df));
        // A time of 0 gives null rather than a date.
        assertNull(GstUtils.formatRelativeDate(x, 0, tf, df));
    }

    @Test
    public void insetsAnimationCarriesItsValues() {
        Interpolator i = new LinearInterpolator();
        WindowInsetsAnimation a = InsetsAnimationFactory.createInsetsAnimation(WindowInsets.Type.ime(), i, 250);
        assertEquals(WindowInsets.Type.ime(), a.getTypeMask());
        assertSame(i, a.getInterpolator());
        assertEquals(250, a.getDurationMillis());
    }
}
