package stub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.appyet.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Stand-in for a device (not a test; the test command leaves it out): starts the stand-in forum
 * server, launches MainActivity under Robolectric and prints what its first screen shows.
 * Run: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
    @Test
    public void launch() throws Exception
    {
        ForumStubServer server = new ForumStubServer(8642);
        server.webServer.start();
        try
        {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView list = null;
            // the forums load in the background: wait for them, at most five seconds
            for (int i = 0; i < 100 && (list == null || list.getAdapter() == null); i++)
            {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                list = (ListView) activity.findViewById(ir.budget.golestanmporg.R.id.list);
            }
            System.out.println("== " + activity.getSupportActionBar().getTitle());
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
            {
                System.out.println("   " + list.getAdapter().getItem(i));
            }
        }
        finally
        {
            server.webServer.shutdown();
        }
    }
}
