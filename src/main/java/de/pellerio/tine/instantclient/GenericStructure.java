package de.pellerio.tine.instantclient;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.structUtils.TString;
import de.pellerio.tine.structUtils.TStructDescription;
import de.pellerio.tine.structUtils.TTaggedStructure;
import de.pellerio.tine.types.ASPECTRUM;
import de.pellerio.tine.types.IMAGE;
import de.pellerio.tine.types.TCompoundDataObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

/**
 * Generic structure to be used as a dataclass for dynamic viewing of a tagged structure. The class is set up with a
 * particular {@link TStructDescription} for the fields that it is to contain. These fields are then ordered in
 * the constructed class as in the description, and resized to the requested size in the structure description, new
 * elements being filled with default values.
 *
 */
public class GenericStructure extends TTaggedStructure {
    /**
     * Creates a new instance of generic structure. The structure needs to be initialized using the
     * {@link #initialize(TStructDescription, TDataType[])} method before use.
     * @param name the name of this structure.
     * @see #initialize(TStructDescription, TDataType[])
     */
    public GenericStructure(String name) {
        super(name);
    }

    /**
     * Initializes this generic structure by using the provided structure description and initialization data types.
     * The two arrays must correspond to each other. The data types are added to the structure in the order specified
     * by the field enumeration of the structure description.
     * @param tsd the structure description to use for initialization.
     * @param fieldValues the field values for initialization.
     * @return this generic structure or {@code null} if one of the field values is {@code null}.
     * @throws NullPointerException when either of the arguments is {@code null}.
     */
    public GenericStructure initialize(TStructDescription tsd, TDataType[] fieldValues) {
        // fieldValues is indexed in step with tsd.getFields(), so it needs at least as many
        // entries as there are fields; any extra entries are ignored.
        int index = 0;
        for (TStructDescription.Field field : tsd.getFields()) {
            // A null value stops initialization at once. Fields added before it stay in the
            // structure, and initDone() is never called.
            if (this.initialize(field, fieldValues[index++]) == null) {
                return null;
            }
        }
        // initDone() runs only after every field has been added, in description order.
        this.initDone();
        return this;
    }

    private GenericStructure initialize(TStructDescription.Field field, TDataType fieldValue) {
        if (fieldValue == null) {
            return null;
        }
        Object value = fieldValue.getDataObject();
        int size = field.getArraySize();
        // A data object matching none of these branches adds no field, yet the method still
        // returns this.
        if (value instanceof byte[]) {
             byte[] val = (byte[]) value;
             this.addField(copy(Byte.TYPE, val.getClass(), val, size), field.getName());
        } else if (value instanceof char[]) {
             char[] val = (char[]) value;
             this.addField(copy(Character.TYPE, val.getClass(), val, size), field.getName());
        } else if (value instanceof short[]) {
             short[] val = (short[]) value;
             this.addField(copy(Short.TYPE, val.getClass(), val, size), field.getName());
        } else if (value instanceof int[]) {
             int[] val = (int[]) value;
             this.addField(copy(Integer.TYPE, val.getClass(), val, size), field.getName());
        } else if (value instanceof long[]) {
             long[] val = (long[]) value;
             this.addField(copy(Long.TYPE, val.getClass(), val, size), field.getName());
        } else if (value instanceof float[]) {
             float[] val = (float[]) value;
             this.addField(copy(Float.TYPE, val.getClass(), val, size), field.getName());
        } else if (value instanceof double[]) {
             double[] val = (double[]) value;
             this.addField(copy(Double.TYPE, val.getClass(), val, size), field.getName());
        } else if (value instanceof String[]) {
             String[] val = (String[]) value;
             this.addField(copy(String.class, val.getClass(), val, size), field.getName());
        } else if (value instanceof StringBuffer) {
             StringBuffer val = ((StringBuffer) value);
             // The buffer is rebuilt when its capacity, not its length, differs from the field
             // size. A size that holds the text keeps the whole content; a smaller one keeps only
             // the first size characters.
             if (val.capacity() != size) {
                 StringBuffer sb = new StringBuffer(size);
                 if (size >= val.length()) {
                     sb.append(val);
                 } else {
                     sb.append(val.substring(0, size));
                 }
                 val = sb;
             }

             this.addField(val, field.getName());
        } else if (value instanceof ASPECTRUM[]) {
             ASPECTRUM[] val = (ASPECTRUM[]) value;
             this.addField(copy(ASPECTRUM.class, val.getClass(), val, size), field.getName());
        } else if (value instanceof IMAGE[]) {
             IMAGE[] val = (IMAGE[]) value;
             this.addField(copy(IMAGE.class, val.getClass(), val, size), field.getName());
        } else if (value instanceof TString) {
             TString val = ((TString) value);
             // The TString is rebuilt with the field size as its capacity, carrying over the
             // current text.
             if (val.getCapacity() != size) {
                 val = new TString(size, val.get());
             }

             this.addField(val, field.getName());
        } else if (value instanceof TCompoundDataObject) {
             // Single compound objects and tagged structures are added as they are, with no
             // resizing.
             this.addField((TCompoundDataObject)value, field.getName());
        } else if (value instanceof TCompoundDataObject[]) {
             TCompoundDataObject[] val = (TCompoundDataObject[]) value;
             this.addField(copy(val.getClass().getComponentType(), val.getClass(), val, size), field.getName());
        } else if (value instanceof TTaggedStructure) {
             this.addField((TTaggedStructure)value, field.getName());
        } else if (value instanceof TTaggedStructure[]) {
             TTaggedStructure[] val = (TTaggedStructure[]) value;
             this.addField(copy(val.getClass().getComponentType(), val.getClass(), val, size), field.getName());
        }
        return this;
    }

	/**
	 * Returns the original array itself when its length already equals newSize. Otherwise it
	 * returns a new array whose first min(old, new) slots share the original elements. For
	 * example, 2 elements resized to 5 gives slots 0-1 copied and slots 2-4 newly created.
	 */
	private static <T, U> U copy(Class<T> elementType, Class<U> arrayType, Object original, int newSize) {
		int orgSize = Array.getLength(original);
		Object copy = original;
		if (orgSize != newSize) {
			copy = Array.newInstance(elementType, newSize);
			System.arraycopy(original, 0, copy, 0, Math.min(orgSize, newSize));
			// Primitive element types fail this test, so their new slots keep zero defaults.
			if (Object.class.isAssignableFrom(elementType)) {
				Object[] arrCopy = (Object[]) copy;
				try {
					// The element type is chosen from slot 0. Tagged structures get new entries
					// built with that element's name. Any other object type, or an empty original,
					// uses the no-arg constructor. With newSize 0 the read of slot 0 itself
					// throws, which also ends in the IllegalArgumentException below.
					if (arrCopy[0] instanceof TTaggedStructure) {
						String structName = ((TTaggedStructure) arrCopy[0]).getName();
						Constructor<T> taggedStructConstr = elementType.getConstructor(String.class);
						for (int i = orgSize; i < newSize; i++) {
							arrCopy[i] = taggedStructConstr.newInstance(structName);
						}
					} else {
						for (int i = orgSize; i < newSize; i++) {
							arrCopy[i] = elementType.newInstance();
						}
					}
				} catch (Exception e) {
					// Any construction failure is reported as IllegalArgumentException, and the
					// cause is not kept.
					throw new IllegalArgumentException(
							"Could not create an array of " + elementType.getName());
				}
			}
		}
		return arrayType.cast(copy);
	}
}
