/*
 * Converts annotated objects to BSON Documents and back by reflection. objectToDocument runs
 * pre-serialization hooks, then walks dataFields superclass-first and turns each value into a
 * storable form through toStored, recursing into nested data objects. documentToObject picks the
 * concrete class from the stored class name or the Default naming rule and builds it with its
 * no-argument constructor. It fills each field through fromStored, which recurses into collections
 * and nested documents, and then runs post-deserialization hooks. Enums, dates and nested objects
 * are written as text or documents that fromStored parses back.
 */
package net.sysaza.utilities.data;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;

/**
 * Maps {@link NwDataEnabled} objects to and from Documents through their {@link NwDataField}
 * fields: scalars, enums, documents, lists, sets, maps and nested data objects. A field whose
 * declared type is an interface or abstract class is written with the class name of its value
 * under {@value #CLASS_KEY}, so that it reads back as the same class; a document naming no class
 * reads into the type's Default implementation (LogicBlockInput into LogicBlockInputDefault).
 */
public final class NwDataUtils {

    /**
     * Reserved in stored documents for the concrete class name; documentToObject reads it before
     * any field.
     */
    public static final String CLASS_KEY = "nwDataClass";

    private NwDataUtils() {
    }

    /**
     * A null object gives null; a class with no NwDataEnabled anywhere in its superclass chain
     * throws NOT_DATA_ENABLED.
     */
    public static Document objectToDocument(Object object) throws NwSysDataUtilsException {
        if (object == null) {
            return null;
        }
        Class<?> clazz = object.getClass();
        if (!isDataEnabled(clazz)) {
            throw new NwSysDataUtilsException(NwSysDataUtilsException.ErrorCode.NOT_DATA_ENABLED, clazz.getName());
        }
        // Hooks run before any field is read, so values they set or adjust are the ones written.
        invokeAnnotated(object, NwDataPreSerialization.class);
        Document doc = new Document();
        for (Field field : dataFields(clazz)) {
            NwDataField annotation = field.getAnnotation(NwDataField.class);
            Object value;
            try {
                value = field.get(object);
            } catch (IllegalAccessException ex) {
                throw new NwSysDataUtilsException(ex, NwSysDataUtilsException.ErrorCode.CONVERSION_FAILED, annotation.key());
            }
            // A null field is left out unless nullable, so reading it back leaves the field at its
            // constructor default.
            if (value == null) {
                if (annotation.nullable()) {
                    doc.put(annotation.key(), null);
                }
                continue;
            }
            Object stored = toStored(value);
            // Only a nested data object held in an interface- or abstract-typed field gets the
            // class tag, e.g. a LogicBlockInput field holding a LogicBlockInputDefault. Items
            // inside lists or maps are written without it.
            if (stored instanceof Document && isAbstract(field.getType()) && isDataEnabled(value.getClass())) {
                ((Document) stored).put(CLASS_KEY, value.getClass().getName());
            }
            doc.put(annotation.key(), stored);
        }
        return doc;
    }

    public static <T> T documentToObject(Class<T> clazz, Document doc) throws NwSysDataUtilsException {
        if (doc == null) {
            return null;
        }
        Class<?> target = clazz;
        // A stored nwDataClass wins; otherwise an abstract target is tried as its name plus
        // Default, and a concrete target is used as is.
        String className = doc.get(CLASS_KEY) instanceof String ? doc.getString(CLASS_KEY) : isAbstract(clazz) ? clazz.getName() + "Default" : null;
        if (className != null) {
            try {
                Class<?> named = Class.forName(className);
                // A named class that is not a subtype of clazz is ignored and clazz is kept.
                if (clazz.isAssignableFrom(named)) {
                    target = named;
                }
            } catch (ClassNotFoundException ex) {
                // A missing Default class is not an error here, since the abstract type then fails
                // at isDataEnabled or newInstance; a missing class named in the document is.
                if (doc.containsKey(CLASS_KEY)) {
                    throw new NwSysDataUtilsException(ex, NwSysDataUtilsException.ErrorCode.INSTANTIATION_FAILED, className);
                }
            }
        }
        if (!isDataEnabled(target)) {
            throw new NwSysDataUtilsException(NwSysDataUtilsException.ErrorCode.NOT_DATA_ENABLED, target.getName());
        }
        Object object = newInstance(target);
        for (Field field : dataFields(target)) {
            NwDataField annotation = field.getAnnotation(NwDataField.class);
            // An absent key and a key stored as null are treated alike: a required field throws,
            // and any other field keeps its constructor value.
            if (!doc.containsKey(annotation.key()) || doc.get(annotation.key()) == null) {
                if (annotation.required()) {
                    throw new NwSysDataUtilsException(NwSysDataUtilsException.ErrorCode.REQUIRED_FIELD_MISSING, annotation.key(), target.getSimpleName());
                }
                continue;
            }
            try {
                Object value = fromStored(doc.get(annotation.key()), field.getType(), field.getGenericType());
                // Field.set would throw when given null for a primitive field, so the primitive
                // keeps its default instead.
                if (value != null || !field.getType().isPrimitive()) {
                    field.set(object, value);
                }
            } catch (IllegalAccessException | RuntimeException ex) {
                // RuntimeException is caught too, so parse errors such as NumberFormatException or
                // DateTimeParseException surface as CONVERSION_FAILED naming the key.
                throw new NwSysDataUtilsException(ex, NwSysDataUtilsException.ErrorCode.CONVERSION_FAILED, annotation.key(), String.valueOf(ex.getMessage()));
            }
        }
        invokeAnnotated(object, NwDataPostDeserialization.class);
        // The cast holds because target is clazz or a subtype checked by isAssignableFrom.
        return clazz.cast(object);
    }

    /**
     * Walks superclasses, so a subclass of an annotated class counts; interfaces a class
     * implements are not checked.
     */
    private static boolean isDataEnabled(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(NwDataEnabled.class)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAbstract(Class<?> type) {
        return type.isInterface() || Modifier.isAbstract(type.getModifiers());
    }

    /**
     * Superclass fields come first, each class in the order getDeclaredFields reports, which the
     * JVM does not promise is declaration order. Static fields are skipped, and setAccessible
     * opens private ones.
     */
    private static List<Field> dataFields(Class<?> clazz) {
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        List<Field> fields = new ArrayList<>();
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(NwDataField.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * Superclass hooks run before subclass ones. A hook's own exception, not the
     * InvocationTargetException wrapper, becomes the cause.
     */
    private static void invokeAnnotated(Object object, Class<? extends Annotation> annotation) throws NwSysDataUtilsException {
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(annotation) && method.getParameterCount() == 0) {
                    try {
                        method.setAccessible(true);
                        method.invoke(object);
                    } catch (ReflectiveOperationException ex) {
                        throw new NwSysDataUtilsException(ex.getCause() == null ? ex : ex.getCause(), NwSysDataUtilsException.ErrorCode.CONVERSION_FAILED, method.getName());
                    }
                }
            }
        }
    }

    /**
     * Needs a no-argument constructor of any visibility; an abstract class or one without such a
     * constructor ends in INSTANTIATION_FAILED.
     */
    private static Object newInstance(Class<?> clazz) throws NwSysDataUtilsException {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new NwSysDataUtilsException(ex, NwSysDataUtilsException.ErrorCode.INSTANTIATION_FAILED, clazz.getName());
        }
    }

    /**
     * Checks run in order: scalars pass through unchanged. Enums and dates become text, Documents
     * stay as they are, collections become lists and maps become documents. Data objects become
     * nested documents, and anything else passes to the driver unchanged.
     */
    private static Object toStored(Object value) throws NwSysDataUtilsException {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Enum) {
            // An enum with an NwDataEnumValueOf method is stored by toString, which that method
            // parses back; any other enum is stored by name() for Enum.valueOf.
            return enumValueOfMethod(value.getClass()) != null ? value.toString() : ((Enum<?>) value).name();
        }
        if (value instanceof ZonedDateTime || value instanceof Instant) {
            return value.toString();
        }
        if (value instanceof Document) {
            return value;
        }
        // Sets are stored as lists; fromStored rebuilds a LinkedHashSet from the field's declared
        // type.
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(toStored(item));
            }
            return list;
        }
        if (value instanceof Map) {
            Document doc = new Document();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys become text, e.g. key 3 is stored as "3", so a map read back has String
                // keys.
                doc.put(String.valueOf(entry.getKey()), toStored(entry.getValue()));
            }
            return doc;
        }
        if (isDataEnabled(value.getClass())) {
            return objectToDocument(value);
        }
        return value;
    }

    /**
     * Returns the first static annotated method found, or null when the enum declares none.
     */
    private static Method enumValueOfMethod(Class<?> enumClass) {
        for (Method method : enumClass.getDeclaredMethods()) {
            if (method.isAnnotationPresent(NwDataEnumValueOf.class) && Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromStored(Object value, Class<?> type, Type genericType) throws NwSysDataUtilsException {
        if (value == null) {
            return null;
        }
        // A value already of the field type is returned as is, except collections, which are
        // rebuilt so their items convert; Object fields take whatever was stored.
        if (type == Object.class || type.isInstance(value) && !(value instanceof Collection)) {
            return value;
        }
        if (type == String.class) {
            return value.toString();
        }
        // Numbers narrow through toNumber: a stored 3.7 read into an int gives 3, and the text
        // "42" gives 42.
        if (type == int.class || type == Integer.class) {
            return toNumber(value).intValue();
        }
        if (type == long.class || type == Long.class) {
            return toNumber(value).longValue();
        }
        if (type == double.class || type == Double.class) {
            return toNumber(value).doubleValue();
        }
        if (type == float.class || type == Float.class) {
            return toNumber(value).floatValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            // Only text equal to true, ignoring case, gives true; "yes" or the number 1 give
            // false.
            return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
        }
        if (type.isEnum()) {
            Method valueOf = enumValueOfMethod(type);
            if (valueOf != null) {
                try {
                    return valueOf.invoke(null, value.toString());
                } catch (ReflectiveOperationException ex) {
                    throw new NwSysDataUtilsException(ex, NwSysDataUtilsException.ErrorCode.CONVERSION_FAILED, value.toString());
                }
            }
            // Without an annotated method the text must match a constant's name exactly, or
            // Enum.valueOf throws IllegalArgumentException, reported by documentToObject as
            // CONVERSION_FAILED.
            return Enum.valueOf((Class<Enum>) type, value.toString());
        }
        if (type == ZonedDateTime.class) {
            return ZonedDateTime.parse(value.toString());
        }
        if (type == Instant.class) {
            return Instant.parse(value.toString());
        }
        if (Collection.class.isAssignableFrom(type)) {
            // A raw collection type keeps items as stored, as Object.
            Class<?> itemClass = Object.class;
            Type itemType = Object.class;
            if (genericType instanceof ParameterizedType) {
                itemType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
                itemClass = rawClass(itemType);
            }
            // Set-typed fields get a LinkedHashSet that keeps the stored order; any other
            // collection type gets an ArrayList.
            Collection<Object> result = Set.class.isAssignableFrom(type) ? new LinkedHashSet<>() : new ArrayList<>();
            // A single stored value is wrapped as a one-item list: "a" read into List<String>
            // gives [a].
            Iterable<?> items = value instanceof Iterable ? (Iterable<?>) value : List.of(value);
            for (Object item : items) {
                result.add(fromStored(item, itemClass, itemType));
            }
            return result;
        }
        if (value instanceof Document) {
            Document doc = (Document) value;
            // Document and Map fields take the stored Document itself; other Map types get a
            // LinkedHashMap copy, and any other type is read as a nested data object.
            if (type == Document.class || type == Map.class) {
                return doc;
            }
            if (Map.class.isAssignableFrom(type)) {
                return new LinkedHashMap<>(doc);
            }
            return documentToObject(type, doc);
        }
        // A plain Map read into a Document field is wrapped in a new Document.
        if (value instanceof Map && type == Document.class) {
            return new Document((Map<String, Object>) value);
        }
        throw new NwSysDataUtilsException(NwSysDataUtilsException.ErrorCode.CONVERSION_FAILED, value.toString(), type.getSimpleName());
    }

    /**
     * Wildcards and type variables have no single class, so their items are read as Object.
     */
    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return Object.class;
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        String text = value.toString().trim();
        // Text with a dot or an exponent parses as Double, other text as Long: "1e3" gives 1000.0
        // and "12" gives 12. Non-numeric text throws NumberFormatException.
        return text.contains(".") || text.contains("e") || text.contains("E") ? (Number) Double.valueOf(text) : (Number) Long.valueOf(text);
    }
}
