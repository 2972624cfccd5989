package net.quaritor.mobicontrol;

import com.google.inject.Injector;

import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.RcApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the agent in its host: Robolectric creates the application from the manifest. Run by
 * the README's start command (mvn test -Dtest=AgentStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AgentStart {

    @Test
    public void start() {
        final Injector injector = BaseApplication.getInjector();
        System.out.println("[AgentStart] api configuration: " + injector.getInstance(ApiConfiguration.class));
        System.out.println("[AgentStart] remote-control api: " + injector.getInstance(RcApi.class));
    }
}
