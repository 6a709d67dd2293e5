/*
 * A tagged value for passing parameters and results to native ActiveX calls. variantType_ records
 * which of the backing fields holds the value. Each constructor fills one field and sets its type
 * code. Each getter checks that code and throws IllegalStateException on a mismatch instead of
 * converting, apart from a few listed widenings. Every integer width and booleans share
 * numberVariant_, and float and double share doubleVariant_.
 */
package org.fenvavia.xtxapp;

/**
 * 用于与本地ActiveX组件交换参数和返回值的Variant
 */
public class ActivexVariant extends ActivexBase {

	    /**
	     * Narrower values are widened to long on the way in, and getters cast them back down.
	     */
	    long numberVariant_ = 0;      // VariantShort, VariantInt, VariantByte, VariantLongInt and VariantBoolean
        /**
         * The String constructor stores its argument as given, so a null argument leaves null
         * here.
         */
        String stringVariant_ ="";    // VariantString
        /**
         * A float widened to double and cast back by getFloat comes back unchanged.
         */
        double doubleVariant_ = 0.0;  // VariantDouble and VariantFloat
        /**
         * The array is kept by reference: getBinary returns the same array the constructor
         * received.
         */
        char[] charArrayVariant_ = null; // VariantObject
        byte[] byteArrayVariant_ = null; // not yet support
        Object otherVariant_ = null;     // not yet support
        
        //variant type
        public final static short
            VariantEmpty					= 0,
            VariantNull						= 1,
            VariantShort					= 2,
            VariantInt						= 3,
            VariantFloat					= 4,
            VariantDouble					= 5,
            VariantCurrency					= 6,
            VariantDate						= 7,
            VariantString					= 8,
            VariantDispatch					= 9,
            VariantError					= 10,
            VariantBoolean					= 11,
            VariantVariant					= 12,
            VariantObject					= 13,
            VariantDecimal					= 14,
            VariantByte						= 17,
            VariantLongInt			        = 20,
            VariantPointer                  = 26,
        
            VariantTypeMask                 = 0x0FFF,
            VariantArray                    = 0x2000,
            VariantByref                    = 0x4000;

    /** 创建一个空Variant */
    public ActivexVariant() {
        // This is the form callers use for invoke results; until its fields are set, getString and
        // getBinary return null.
        variantType_ = VariantEmpty;
    }

    /**
     * Constructs a <code>ActivexVariant</code> to be a <code>VT_BOOL</code>
     * from the given <code>boolean</code> value
     */
    public ActivexVariant (boolean value) {
        // true is stored as 1 and false as 0; getBoolean treats any non-zero value as true.
        if(value) {
            numberVariant_ = 1;
        } else {
            numberVariant_ = 0x0;
        }
        variantType_ = VariantBoolean;
    }

    /**
     * Constructs a <code>ActivexVariant</code> to be a <code>VT_UI1</code>
     * from the given <code>byte</code> value
     */
    public ActivexVariant (byte value) {
         // A negative byte is sign-extended: -1 is stored as -1L and getByte casts it back to -1.
         numberVariant_ = value;
         variantType_ = VariantByte;
    }

    /**
     * Constructs a <code>ActivexVariant</code> to be a <code>VT_R8</code>
     * from the given <code>double</code> value
     */
    public ActivexVariant (double value) {
        doubleVariant_ = value;
        variantType_ = VariantDouble;
    }

    /**
     * Constructs a <code>ActivexVariant</code> to be a <code>VT_R4</code>
     * from the given <code>float</code> value
     */
    public ActivexVariant (float value) {
        doubleVariant_ = value;
        variantType_ = VariantFloat;
    }

    /**
     * Constructs a <code>ActivexVariant</code> to be a <code>VT_I4</code>
     * from the given <code>int</code> value
     */
    public ActivexVariant (int value) {
        numberVariant_ = value;
        variantType_ = VariantInt;
    }

    /**
     * Constructs a <code>ActivexVariant</code> to be a <code>VT_I8</code>
     * from the given <code>long</code> value
     */
    public ActivexVariant (long value) {
        numberVariant_ = value;
        variantType_ = VariantLongInt;
    }

    /**
     * Constructs a <code>ActivexVariant</code> to be a <code>VT_BSTR</code>
     * from the given <code>String</code> value
     */
    public ActivexVariant (String value) {
        // A null String is kept, so getString can return null even when the type is VariantString.
        stringVariant_ = value;
        variantType_ = VariantString;
    }

    /**
     * Constructs a <code>ActivexVariant</code> of type <code>VariantObject</code>
     * from the given <code>char []</code> value
     */
    public ActivexVariant (char[] value) {
        // Character arrays use the VariantObject code, and getBinary is the matching getter.
        charArrayVariant_ = value;
        variantType_ = VariantObject;
    }

    /**
     * Constructs a <code>ActivexVariant</code> to be a <code>VT_I2</code>
     * from the given <code>short</code> value
     */
    public ActivexVariant (short value) {
        numberVariant_ = value;
        variantType_ = VariantShort;
    }

    public boolean getBoolean () {
        if(getvt() == VariantBoolean){
            // Any non-zero stored value reads as true, so a 2 written into numberVariant_ also
            // gives true.
            if (numberVariant_ != 0) {
                return true;
            } else {
                return false;
            }
        }
        else {
            throw new IllegalStateException("getBoolean() only legal on Variants"
                                            + " of type VariantBoolean, not "
                                            +  getvt() );
        }
    }

    public byte getByte () {
        if(getvt() == VariantByte)
            return (byte)numberVariant_;
        else {
            throw new IllegalStateException("getByte() only legal on Variants"
                                            + " of type VariantByte, not "
                                            +  getvt() );
        }
    }

    public double getDouble () {
        if(getvt() == VariantDouble)
            return doubleVariant_;
        else {
            throw new IllegalStateException("getDouble() only legal on Variants"
                                            + " of type VariantDouble, not "
                                            +  getvt() );
        }
    }

    public float getFloat () {
        if(getvt() == VariantFloat)
            return (float)doubleVariant_;
        else {
            throw new IllegalStateException("getFloat() only legal on Variants"
                                            + " of type VariantFloat, not "
                                            +  getvt() );
        }
    }

    public int getInt () {
        // getInt also accepts VariantShort but rejects VariantByte and VariantLongInt; for
        // example, new ActivexVariant((short) 7).getInt() returns 7.
        if(getvt() == VariantInt){
            return (int)numberVariant_;
        }
        else if(getvt() == VariantShort){
            return (short)numberVariant_;
        }
        else {
            throw new IllegalStateException("getInt() only legal on Variants"
                                            + " of type VariantInt, not "
                                            +  getvt() );
        }
    }

    public long getLong () {
        // Accepts VariantInt and VariantLongInt but not VariantShort or VariantByte, unlike
        // getInt, which takes shorts.
        if(getvt() == VariantInt)
            return numberVariant_;
        else if(getvt() == VariantLongInt)
            return numberVariant_;
        else {
            throw new IllegalStateException("getLong() only legal on Variants"
                                            + " of type VariantLongInt, not "
                                            +  getvt() );
        }
    }

    public short getShort () {
        if(getvt() == VariantShort)
            return (short)numberVariant_;
        else {
            throw new IllegalStateException("getShort() only legal on Variants"
                                            + " of type VariantShort, not "
                                            +  getvt() );
        }
    }

    public String getString () {
        // Empty and Null read as null instead of throwing, so a result variant the native call
        // left untouched yields null.
        if(getvt() == VariantString)
            return stringVariant_;
        else if(getvt() == VariantEmpty) {
            return null;
        }
        else if(getvt() == VariantNull) {
            return null;
        }
        else {
            throw new IllegalStateException("getString() only legal on Variants"
                                            + " of type VariantString, not "
                                            +  getvt() );
        }
    }
    
    public char [] getBinary () {
        // Same rule as getString: Empty and Null give null, and any type other than VariantObject
        // throws.
        if(getvt() == VariantObject)
            return charArrayVariant_;
        else if(getvt() == VariantEmpty) {
            return null;
        }
        else if(getvt() == VariantNull) {
            return null;
        }
        else {
            throw new IllegalStateException("getString() only legal on Variants"
                                            + " of type VariantString, not "
                                            +  getvt() );
        }
    }

    public short getvt () {
        // Java code here assigns the type only in constructors, so each getter's check depends on
        // which constructor built the value.
        return variantType_;
    }

    /**
     * Package-private like the value fields, so code in this package can read and set them
     * directly.
     */
    short variantType_;
}
