/*
 * Builds the JavaPOS service object for a device entry by reflection. It reads the entry's
 * serviceClass property as a class name, loads that class and calls its public no-argument
 * constructor. A missing property, or any failure while loading, constructing or casting, is
 * reported as a JposException with JPOS_E_NOSERVICE.
 */
package net.pelnono.peripheral.genericscale.jpos;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class GenericScaleServiceInstanceFactory implements	JposServiceInstanceFactory {

	@Override
	public JposServiceInstance createInstance(String logicalName,
			JposEntry entry) throws JposException {

		// Check if serviceClass property exists
		if (!entry.hasPropertyWithName("serviceClass")) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
					"JposEntry does not contain the mandatory 'serviceClass' property");
		}

		// Get the serviceClass property value
		String serviceClassName;
		Class<?> serviceClass;

		JposServiceInstance serviceInstance = null;

		try {
			serviceClassName = (String) entry.getPropertyValue("serviceClass");
			serviceClass = Class.forName(serviceClassName);
			// Only a public constructor without parameters is found, so service classes need one.
			Constructor<?> constructor = serviceClass.getConstructor();
			serviceInstance = (JposServiceInstance) constructor.newInstance();
		} catch (Exception genEx) {
			// Every failure gets this same message, including a non-String property value or a
			// class that does not implement JposServiceInstance.
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
					"Unable to obtain the service instance");
		}

		return serviceInstance;
	}

}
