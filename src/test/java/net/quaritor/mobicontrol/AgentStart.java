package net.quaritor.mobicontrol;

import android.app.Activity;

import com.google.inject.Injector;

import net.quaritor.comm.ServerTestSupport;
import net.quaritor.comm.communication.statemachine.StateMachineApi;
import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.RcApi;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.ui.enrollment.EnrollmentActivity;
import net.quaritor.standin.DeploymentServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the agent in its host: Robolectric creates the application from the manifest, then the
 * agent's service connects to the deployment-server stand-in on this machine and the launcher
 * screen (enrollment) opens. Run by the README's start command (mvn test -Dtest=AgentStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AgentStart {

    @Test
    public void start() throws Exception {
        final Injector injector = BaseApplication.getInjector();
        // The injector's choices are printed before anything connects.
        System.out.println("[AgentStart] api configuration: " + injector.getInstance(ApiConfiguration.class));
        System.out.println("[AgentStart] remote-control api: " + injector.getInstance(RcApi.class));

        final DeploymentServerStandIn server = ServerTestSupport.startServer();
        ServerTestSupport.connect(server);
        System.out.println("[AgentStart] " + injector.getInstance(StateMachineApi.class).getCurrentState()
                + " to the deployment-server stand-in at " + ServerTestSupport.ADDRESS);
        injector.getInstance(MessageBus.class).sendMessage(ServiceCommand.DISCONNECT.asMessage());
        server.close();

        // setup takes the activity through its start-up lifecycle, so its views exist before
        // findViewById is called.
        final Activity launcher = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
        // The suffix appears only when the enroll view is shown.
        System.out.println("[AgentStart] launcher screen: " + launcher.getClass().getSimpleName()
                + (launcher.findViewById(R.id.enroll).isShown() ? ", ready to enroll" : ""));
    }
}
