package net.quaritor.mobicontrol.module;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;

/**
 * The agent's own bindings, for every API configuration.
 */
public class AgentModule extends AbstractModule {

    private final Context context;

    public AgentModule(final Context context) {
        this.context = context;
    }

    @Override
    protected void configure() {
        bind(Context.class).toInstance(context);
        bindListener(Matchers.any(), new SubscriberRegistration());
    }

    /**
     * Registers each listener that the injector creates for the destinations of its
     * {@link net.quaritor.mobicontrol.messagebus.SubscribeTo}.
     */
    private static final class SubscriberRegistration implements TypeListener {
        @Override
        public <I> void hear(final TypeLiteral<I> type, final TypeEncounter<I> encounter) {
            if (MessageListener.class.isAssignableFrom(type.getRawType())) {
                final Provider<MessageBus> messageBus = encounter.getProvider(MessageBus.class);
                encounter.register(new InjectionListener<I>() {
                    @Override
                    public void afterInjection(final I injectee) {
                        messageBus.get().registerSubscriber((MessageListener) injectee);
                    }
                });
            }
        }
    }
}
