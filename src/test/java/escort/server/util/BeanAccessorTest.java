/*
 * Tests BeanAccessor.updateBeanText on Tomcat's PoolProperties. Text values are converted to each
 * setter's parameter type, keys with no matching property are skipped, and a null value leaves the
 * property as it was. Text that cannot be converted raises IllegalArgumentException.
 */
package escort.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.junit.jupiter.api.Test;

class BeanAccessorTest {

    @Test
    void textIsConvertedToSetterTypeAndUnknownKeysAreIgnored() throws Exception {
        Map<Object, Object> properties = new HashMap<>();
        properties.put("url", "jdbc:postgresql://127.0.0.1/escort");
        properties.put("maxActive", "7");
        properties.put("testOnBorrow", "true");
        properties.put("defaultAutoCommit", "false");
        // PoolProperties has no "user" property, so this entry must be skipped without an error.
        properties.put("user", "bob");
        // A null value must leave the password that is set below unchanged.
        properties.put("password", null);
        PoolProperties pool = new PoolProperties();
        pool.setPassword("kept");
        new BeanAccessor<>(PoolProperties.class).updateBeanText(pool, properties);

        assertEquals("jdbc:postgresql://127.0.0.1/escort", pool.getUrl());
        // "7" becomes the int 7, and "true" and "false" become booleans for the matching setters.
        assertEquals(7, pool.getMaxActive());
        assertEquals(true, pool.isTestOnBorrow());
        assertFalse(pool.getDefaultAutoCommit());
        assertEquals("kept", pool.getPassword());

        // "many" cannot be converted to the int that setMaxActive takes, so the update fails with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new BeanAccessor<>(PoolProperties.class)
                .updateBeanText(new PoolProperties(), Map.of("maxActive", "many")));
    }
}
