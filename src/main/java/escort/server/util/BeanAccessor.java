package escort.server.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.MethodInvocationException;
import org.springframework.beans.TypeMismatchException;

/**
 * Sets bean properties from text values, converting each text to the setter's argument type.
 */
public class BeanAccessor<T> {

    /**
     * Filled once per class with properties that have a setter. Read-only properties such as class
     * are left out.
     */
    private final Set<String> writablePropertyNames = new HashSet<>();

    public BeanAccessor(Class<T> beanClass) {
        for (PropertyDescriptor descriptor : BeanUtils.getPropertyDescriptors(beanClass)) {
            if (descriptor.getWriteMethod() != null) {
                writablePropertyNames.add(descriptor.getName());
            }
        }
    }

    /**
     * Each key names a bean property. Keys without a setter and entries with a null value are
     * skipped; other values are converted from their text.
     *
     * @throws InvocationTargetException if a setter throws
     * @throws IllegalArgumentException if a text cannot be converted
     */
    public void updateBeanText(T bean, Map<?, ?> properties) throws IllegalAccessException, InvocationTargetException {
        // BeanWrapperImpl converts each text to the setter's argument type with its registered
        // editors and conversion.
        BeanWrapper beanWrapper = new BeanWrapperImpl(bean);
        for (Map.Entry<?, ?> entry : properties.entrySet()) {
            String propertyName = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            // Checked first, so an unknown key is skipped instead of making setPropertyValue
            // throw.
            if (value == null || !writablePropertyNames.contains(propertyName)) {
                continue;
            }
            try {
                // Entries are applied in the map's iteration order. A failure stops the loop, and
                // properties set before it stay set.
                beanWrapper.setPropertyValue(propertyName, value.toString());
            } catch (MethodInvocationException e) {
                // The cause is the exception thrown by the setter itself.
                throw new InvocationTargetException(e.getCause(), "Failed to set property " + propertyName);
            } catch (TypeMismatchException e) {
                // A TypeMismatchException means the text could not be converted to the property
                // type.
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }
}
