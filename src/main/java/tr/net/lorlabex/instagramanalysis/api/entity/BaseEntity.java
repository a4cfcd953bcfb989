/*
 * Gives entity subclasses a reflective toString that prints the runtime class name followed by
 * each non-null field as name: value, inside brackets.
 */
package tr.net.lorlabex.instagramanalysis.api.entity;

import java.lang.reflect.Field;

public class BaseEntity {

    @Override
    public String toString() {
        // Returned unchanged if a reflective read throws, so a failure yields just a newline after
        // the stack trace is printed.
        String result = "\n";

        try {
            StringBuilder sb = new StringBuilder("\n[" + this.getClass().getName() + ":  ");

            // Only fields declared on the runtime class are read; fields inherited from
            // superclasses are not listed.
            Field[] fields = this.getClass().getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                // Required because subclass fields are private; without it get throws
                // IllegalAccessException.
                fields[i].setAccessible(true);
                final Class<?> type = fields[i].getType();
                final Object object = fields[i].get(this);
                // A null field is skipped, together with its separator.
                if (object != null) {
                    if (type.isPrimitive()) {
                        sb.append(fields[i].getName() + ": " + object.toString());
                    } else {
                        final Object o = type.cast(object);
                        sb.append(fields[i].getName() + ": " + o.toString());
                    }
                    if (i != fields.length - 1) {
                        sb.append(", ");
                    }
                }
            }
            result = sb.append("]").toString();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return result;
    }

}
