/*
 * Sends a batch of messages to an AMQP queue through the shared bootstrap listener. publish first
 * checks that connection data is present, then asks the translator to validate the input. It then
 * turns each AmqpX4Message into an AMQPMessage using the durable, priority and ttl settings from
 * the configuration bean, and passes the list to the listener together with that bean. Apart from
 * RequiredAdapterParameterException, every failure reaches the caller as an
 * AdapterExecutionException that names the configured user and queue.
 */
package de.lanritro.integration.adapter.amqp;

import com.google.common.annotations.VisibleForTesting;
import com.swiftmq.amqp.v100.messaging.AMQPMessage;

import de.lanritro.integration.adapter.amqp.beans.AmqpX4GlobalMessage;
import de.lanritro.integration.adapter.amqp.beans.AmqpX4Message;
import de.lanritro.integration.adapter.amqp.beans.configuration.AmqpPublisherConfiguration;
import de.lanritro.integration.adapter.amqp.listener.AmqpBootstrapListener;
import de.lanritro.integration.adapter.amqp.util.AmqpMessageTranslator;
import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterIcon;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.BaseAdapter;
import de.lanritro.integration.adapter.core.RequiredAdapterParameterException;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
		displayName = "AMQP Publisher",
		category = "Message Oriented Middleware",
		description = "Publishes messages to an AMQP queue",
		configurationBeanClass = AmqpPublisherConfiguration.class,
		version = "1.0.0"
)
@AdapterIcon(
		icon16 = "/amqpIcons/amqp-16.png",
		icon24 = "/amqpIcons/amqp-24.png",
		icon32 = "/amqpIcons/amqp-32.png",
		icon48 = "/amqpIcons/amqp-48.png"
)
public class AmqpPublisherAdapter extends BaseAdapter
{
	/**
	 * The same instance handed out by getConfigurationBean is read at publish time, both for
	 * connection data and for per-message settings.
	 */
	private final AmqpPublisherConfiguration config = new AmqpPublisherConfiguration();

	@Override
	public AmqpPublisherConfiguration getConfigurationBean()
	{
		return config;
	}

	@AdapterOperation(
			name = "Publish"
	)
	public void publish(AmqpX4GlobalMessage input)
	{
		// The input error thrown by validateInput is itself caught by the generic handler below,
		// so its text arrives prefixed with user and queue.
		try
		{
			validateParameters();
			validateInput(input);
			getBootstrapListener().publish(config, createMessages(input));
		}
		catch (RequiredAdapterParameterException e)
		{
			// Rethrown as is so the generic handler does not wrap missing-parameter errors.
			throw e;
		}
		catch (Exception e)
		{
			throw new AdapterExecutionException("Problems while user " + config.getUsername() + " publishing the message to queue " + config.getQueue() + " : " + e.getMessage());
		}
	}

	private void validateParameters()
	{
		// Fails only when both sources are missing: a non-blank stored config is enough on its
		// own, and otherwise host, port and queue must all be set. For example, blank stored
		// config with host and queue set but port null throws.
		if (invalidParametersUsingConfigFile() && invalidParametersUsingAdapterParameters())
		{
			throw new RequiredAdapterParameterException("Required parameters are not informed");
		}
	}

	private void validateInput(AmqpX4GlobalMessage input)
	{
		if (!AmqpMessageTranslator.validateInputMessage(input))
		{
			throw new AdapterExecutionException("Input should have at least one message informed");
		}
	}

	private boolean invalidParametersUsingConfigFile()
	{
		return StringUtils.isBlank(config.getStoredConfig());
	}

	private boolean invalidParametersUsingAdapterParameters()
	{
		// Username and password are not required for publishing.
		return StringUtils.isBlank(config.getHost()) ||
				!Optional.ofNullable(config.getPort()).isPresent() ||
				StringUtils.isBlank(config.getQueue());
	}

	private List<AMQPMessage> createMessages(AmqpX4GlobalMessage input)
	{
		// Translation runs before filtering, so messages the translator rejects as malformed are
		// dropped silently and the list sent may be shorter than the input, or empty. Input order
		// is kept.
		return input.getMessages().stream().
					 map(this::createMessage).
					 filter(AmqpMessageTranslator::isWellFormed).
					 collect(Collectors.toList());
	}

	private AMQPMessage createMessage(AmqpX4Message input)
	{
		return AmqpMessageTranslator.createMessage(input, config.getDurable(), config.getPriority(), config.getTtl());
	}

	/**
	 * Overridable so tests can substitute a listener; otherwise the singleton is used.
	 */
	@VisibleForTesting
	protected AmqpBootstrapListener getBootstrapListener()
	{
		return AmqpBootstrapListener.INSTANCE;
	}
}
