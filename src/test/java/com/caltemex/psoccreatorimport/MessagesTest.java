/*
 * Checks, by reflection over the public static String fields of Messages, that every message key
 * has loaded text and that the minimum-version warning fills in both of its arguments.
 */
package com.caltemex.psoccreatorimport;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;

import org.junit.jupiter.api.Test;

class MessagesTest {
    @Test
    void everyKeyResolvesAndTheWarningTakesItsValues() throws Exception {
        int keys = 0;
        for (Field field : Messages.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                String value = (String) field.get(null);
                // A key the bundle left unfilled is empty or holds the "NLS missing message" text,
                // so either case fails with the field's name.
                assertFalse(value.isEmpty() || value.startsWith("NLS missing message"), field.getName());
                keys++;
            }
        }
        // Adding or removing a message key means changing this count.
        assertEquals(25, keys);
        String warning = MessageFormat.format(Messages.PSoCCreatorImportMinimumProjectVersionWarning, "Design01", "4.0");
        assertTrue(warning.contains("Design01") && warning.contains("4.0") && !warning.contains("{"), warning);
    }
}
