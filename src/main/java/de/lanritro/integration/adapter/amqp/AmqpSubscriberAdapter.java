package de.lanritro.integration.adapter.amqp;

import com.google.common.annotations.VisibleForTesting;
import com.swiftmq.amqp.v100.client.AMQPException;

import de.lanritro.integration.adapter.amqp.beans.configuration.AmqpSubscriberConfiguration;
import de.lanritro.integration.adapter.amqp.listener.AmqpBootstrapListener;
import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterIcon;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.BaseAdapter;
import de.lanritro.integration.adapter.core.RequiredAdapterParameterException;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.x4.server.project.ProjectPath;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
		displayName = "AMQP Subscriber",
		category = "Message Oriented Middleware",
		description = "Manage subscriptions to an AMQP queue and defines the process to execute",
		configurationBeanClass = AmqpSubscriberConfiguration.class,
		version = "1.0.0"
)
@AdapterIcon(
		icon16 = "/amqpIcons/amqp-16.png",
		icon24 = "/amqpIcons/amqp-24.png",
		icon32 = "/amqpIcons/amqp-32.png",
		icon48 = "/amqpIcons/amqp-48.png"
)
public class AmqpSubscriberAdapter extends BaseAdapter
{
	/**
	 * Shared by every process URL failure, so the message does not say which step rejected the
	 * URL.
	 */
	private static final String ERROR_IN_PROCESS_URL = "Error in process URL";
	private static final String X4DB_PROTOCOL_URL = "x4db://";
	private static final Character SLASH = '/';
	private final AmqpSubscriberConfiguration config = new AmqpSubscriberConfiguration();

	@Override
	public AmqpSubscriberConfiguration getConfigurationBean()
	{
		return config;
	}

	@AdapterOperation(
			name = "Subscribe"
	)
	public void subscribe()
	{
		try
		{
			validateParametersForSubscribeOperation();
			getBootstrapListener().subscribe(config);
		}
		catch (RequiredAdapterParameterException e)
		{
			// Rethrown unwrapped; this includes the process URL errors raised by validateProcess.
			throw e;
		}
		catch (Exception e)
		{
			// A null process URL fails in startsWith with a NullPointerException and ends up
			// wrapped here like any other failure.
			throw new AdapterExecutionException("Problems while subscribing user " + config.getUsername() + " to queue " + config.getQueue() + ". " + e.getMessage());
		}
	}

	@AdapterOperation(
			name = "Unsubscribe"
	)
	public void unsubscribe()
	{
		try
		{
			validateParametersForUnsubscribeOperation();
			getBootstrapListener().unsubscribe(config);
		}
		catch (AMQPException e)
		{
			throw new AdapterExecutionException("Problems while unsubscribing user " + config.getUsername() + " to queue " + config.getQueue() + ". " + e.getMessage());
		}
	}

	private void validateParametersForSubscribeOperation()
	{
		// Same rule as publishing: throws only if the stored config is blank and at least one
		// adapter parameter is missing too.
		if (invalidParametersForSubscribeOperationUsingConfigFile() && invalidParametersForSubscribeOperationUsingAdapterParameters())
		{
			throw new RequiredAdapterParameterException("Required parameters are not informed");
		}
		// Runs even when a stored config satisfied the check above, so the process setting is
		// mandatory either way.
		validateProcess();
	}

	private boolean invalidParametersForSubscribeOperationUsingConfigFile()
	{
		return StringUtils.isBlank(config.getStoredConfig());
	}

	private boolean invalidParametersForSubscribeOperationUsingAdapterParameters()
	{
		return StringUtils.isBlank(config.getHost()) ||
				!Optional.ofNullable(config.getPort()).isPresent() ||
				StringUtils.isBlank(config.getUsername()) ||
				StringUtils.isBlank(config.getPassword()) ||
				StringUtils.isBlank(config.getQueue());
	}

	private void validateParametersForUnsubscribeOperation()
	{
		if (invalidParametersForUnsubscribeOperationUsingConfigFile() && invalidParametersForUnsubscribeOperationUsingAdapterParameters())
		{
			throw new RequiredAdapterParameterException("Required parameters are not informed");
		}
	}

	private boolean invalidParametersForUnsubscribeOperationUsingConfigFile()
	{
		return StringUtils.isBlank(config.getStoredConfig());
	}

	private boolean invalidParametersForUnsubscribeOperationUsingAdapterParameters()
	{
		// Host, port and password are not needed to unsubscribe.
		return StringUtils.isBlank(config.getUsername()) ||
				StringUtils.isBlank(config.getQueue());
	}
	
	@VisibleForTesting
	protected void validateProcess()
	{
		// The boolean flag is passed to ProjectPath as is; the existence test decides whether
		// subscribing may proceed.
		if (!getProjectExplorer().exists(new ProjectPath(false, getRelativeProjectPath(config.getProcess()))))
		{
			throw new RequiredAdapterParameterException(ERROR_IN_PROCESS_URL);
		}
	}
	
	private String getRelativeProjectPath(String processUrl)
	{
		// The prefix check is case-sensitive.
		if (processUrl.startsWith(X4DB_PROTOCOL_URL))
		{
			return buildRelativeProjectPath(processUrl);
		}
		else
		{
			throw new RequiredAdapterParameterException(ERROR_IN_PROCESS_URL);
		}
	}
	
	private String buildRelativeProjectPath(String processUrl)
	{
		return deleteProjectFolder(deleteUserFolder(deleteX4dbProtocol(processUrl)));
	}
	
	private String deleteX4dbProtocol(String processUrl)
	{
		// replace removes every occurrence of the prefix, not only the leading one.
		return processUrl.replace(X4DB_PROTOCOL_URL, "");
	}

	private String deleteUserFolder(String processUrl) {
		if (processUrl.indexOf(SLASH) >= 0)
		{
			return processUrl.substring(processUrl.indexOf(SLASH) + 1);
		}
		else
		{
			throw new RequiredAdapterParameterException(ERROR_IN_PROCESS_URL);
		}
	}
	
	private String deleteProjectFolder(String processUrl)
	{
		if (processUrl.indexOf(SLASH) >= 0)
		{
			return processUrl.substring(processUrl.indexOf(SLASH) + 1);
		}
		else
		{
			throw new RequiredAdapterParameterException(ERROR_IN_PROCESS_URL);
		}
	}

	/**
	 * Test seam returning the singleton listener by default.
	 */
	@VisibleForTesting
	protected AmqpBootstrapListener getBootstrapListener()
	{
		return AmqpBootstrapListener.INSTANCE;
	}
}
