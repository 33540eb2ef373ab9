package classfile;

/**
 * Constants of the class file format: constant pool tags, access flags,
 * <code>newarray</code> types, opcodes with their mnemonics and lengths.
 */
public interface ClassFileConstants
  {
    /** Constant pool tags. */
    int CONSTANT_Utf8 = 1, CONSTANT_Integer = 3, CONSTANT_Float = 4,
	CONSTANT_Long = 5, CONSTANT_Double = 6, CONSTANT_Class = 7,
	CONSTANT_String = 8, CONSTANT_Fieldref = 9, CONSTANT_Methodref = 10,
	CONSTANT_InterfaceMethodref = 11, CONSTANT_NameAndType = 12;

    /** Names of the constant pool tags, indexed by tag. */
    String[] constantTypeNames = {
	"", "CONSTANT_Utf8", "", "CONSTANT_Integer", "CONSTANT_Float",
	"CONSTANT_Long", "CONSTANT_Double", "CONSTANT_Class", "CONSTANT_String",
	"CONSTANT_Fieldref", "CONSTANT_Methodref",
	"CONSTANT_InterfaceMethodref", "CONSTANT_NameAndType" };

    /** Access flag bits; ACC_SUPER and ACC_SYNCHRONIZED share a bit. */
    int ACC_PUBLIC = 0x1, ACC_PRIVATE = 0x2, ACC_PROTECTED = 0x4,
	ACC_STATIC = 0x8, ACC_FINAL = 0x10, ACC_SUPER = 0x20,
	ACC_SYNCHRONIZED = 0x20, ACC_VOLATILE = 0x40, ACC_TRANSIENT = 0x80,
	ACC_NATIVE = 0x100, ACC_INTERFACE = 0x200, ACC_ABSTRACT = 0x400;

    /** Array types of the <code>newarray</code> instruction. */
    int T_BOOLEAN = 4, T_CHAR = 5, T_FLOAT = 6, T_DOUBLE = 7, T_BYTE = 8,
	T_SHORT = 9, T_INT = 10, T_LONG = 11;

    /** Opcodes. */
    int OPC_bipush = 16, OPC_sipush = 17, OPC_ldc = 18, OPC_ldc_w = 19,
	OPC_ldc2_w = 20, OPC_iload = 21, OPC_lload = 22, OPC_fload = 23,
	OPC_dload = 24, OPC_aload = 25, OPC_istore = 54, OPC_lstore = 55,
	OPC_fstore = 56, OPC_dstore = 57, OPC_astore = 58, OPC_iinc = 132,
	OPC_ifeq = 153, OPC_ifne = 154, OPC_iflt = 155, OPC_ifge = 156,
	OPC_ifgt = 157, OPC_ifle = 158, OPC_if_icmpeq = 159,
	OPC_if_icmpne = 160, OPC_if_icmplt = 161, OPC_if_icmpge = 162,
	OPC_if_icmpgt = 163, OPC_if_icmple = 164, OPC_if_acmpeq = 165,
	OPC_if_acmpne = 166, OPC_goto = 167, OPC_jsr = 168, OPC_ret = 169,
	OPC_tableswitch = 170, OPC_lookupswitch = 171, OPC_getstatic = 178,
	OPC_putstatic = 179, OPC_getfield = 180, OPC_putfield = 181,
	OPC_invokevirtual = 182, OPC_invokespecial = 183,
	OPC_invokestatic = 184, OPC_invokeinterface = 185, OPC_new = 187,
	OPC_newarray = 188, OPC_anewarray = 189, OPC_checkcast = 192,
	OPC_instanceof = 193, OPC_multianewarray = 197, OPC_ifnull = 198,
	OPC_ifnonnull = 199, OPC_goto_w = 200, OPC_jsr_w = 201,
	OPC_ret_w = 209;

    /** The mnemonic of each opcode; opcodes that have none are "unused". */
    String[] opcNames = {
	"nop", "aconst_null", "iconst_m1", "iconst_0", "iconst_1", "iconst_2",
	"iconst_3", "iconst_4", "iconst_5", "lconst_0", "lconst_1", "fconst_0",
	"fconst_1", "fconst_2", "dconst_0", "dconst_1", "bipush", "sipush", "ldc",
	"ldc_w", "ldc2_w", "iload", "lload", "fload", "dload", "aload", "iload_0",
	"iload_1", "iload_2", "iload_3", "lload_0", "lload_1", "lload_2", "lload_3",
	"fload_0", "fload_1", "fload_2", "fload_3", "dload_0", "dload_1", "dload_2",
	"dload_3", "aload_0", "aload_1", "aload_2", "aload_3", "iaload", "laload",
	"faload", "daload", "aaload", "baload", "caload", "saload", "istore", "lstore",
	"fstore", "dstore", "astore", "istore_0", "istore_1", "istore_2", "istore_3",
	"lstore_0", "lstore_1", "lstore_2", "lstore_3", "fstore_0", "fstore_1",
	"fstore_2", "fstore_3", "dstore_0", "dstore_1", "dstore_2", "dstore_3",
	"astore_0", "astore_1", "astore_2", "astore_3", "iastore", "lastore",
	"fastore", "dastore", "aastore", "bastore", "castore", "sastore", "pop",
	"pop2", "dup", "dup_x1", "dup_x2", "dup2", "dup2_x1", "dup2_x2", "swap",
	"iadd", "ladd", "fadd", "dadd", "isub", "lsub", "fsub", "dsub", "imul", "lmul",
	"fmul", "dmul", "idiv", "ldiv", "fdiv", "ddiv", "irem", "lrem", "frem", "drem",
	"ineg", "lneg", "fneg", "dneg", "ishl", "lshl", "ishr", "lshr", "iushr",
	"lushr", "iand", "land", "ior", "lor", "ixor", "lxor", "iinc", "i2l", "i2f",
	"i2d", "l2i", "l2f", "l2d", "f2i", "f2l", "f2d", "d2i", "d2l", "d2f", "i2b",
	"i2c", "i2s", "lcmp", "fcmpl", "fcmpg", "dcmpl", "dcmpg", "ifeq", "ifne",
	"iflt", "ifge", "ifgt", "ifle", "if_icmpeq", "if_icmpne", "if_icmplt",
	"if_icmpge", "if_icmpgt", "if_icmple", "if_acmpeq", "if_acmpne", "goto", "jsr",
	"ret", "tableswitch", "lookupswitch", "ireturn", "lreturn", "freturn",
	"dreturn", "areturn", "return", "getstatic", "putstatic", "getfield",
	"putfield", "invokevirtual", "invokespecial", "invokestatic",
	"invokeinterface", "invokedynamic", "new", "newarray", "anewarray",
	"arraylength", "athrow", "checkcast", "instanceof", "monitorenter",
	"monitorexit", "wide", "multianewarray", "ifnull", "ifnonnull", "goto_w",
	"jsr_w", "breakpoint", "unused", "unused", "unused", "unused", "unused",
	"unused", "ret_w", "unused", "unused", "unused", "unused", "unused", "unused",
	"unused", "unused", "unused", "unused", "unused", "unused", "unused", "unused",
	"unused", "unused", "unused", "unused", "unused", "unused", "unused", "unused",
	"unused", "unused", "unused", "unused", "unused", "unused", "unused", "unused",
	"unused", "unused", "unused", "unused", "unused", "unused", "unused", "unused",
	"unused", "unused", "unused", "unused", "unused", "unused", "impdep1",
	"impdep2"
    };

    /**
     * The length in bytes of each instruction, opcode included. A
     * <code>wide</code> prefix counts 1, the instruction it widens is
     * longer by the bytes its index grows; the two switches are
     * variable, marked -1.
     */
    int[] opcLengths = {
	1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,  // 0 to 15
	2, 3, 2, 3, 3, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1,  // 16 to 31
	1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,  // 32 to 47
	1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1,  // 48 to 63
	1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,  // 64 to 79
	1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,  // 80 to 95
	1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,  // 96 to 111
	1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,  // 112 to 127
	1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,  // 128 to 143
	1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 3, 3,  // 144 to 159
	3, 3, 3, 3, 3, 3, 3, 3, 3, 2, -1, -1, 1, 1, 1, 1,  // 160 to 175
	1, 1, 3, 3, 3, 3, 3, 3, 3, 5, 5, 3, 2, 3, 1, 1,  // 176 to 191
	3, 3, 1, 1, 1, 4, 3, 3, 5, 5, 1, 1, 1, 1, 1, 1,  // 192 to 207
	1, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,  // 208 to 223
	1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,  // 224 to 239
	1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 // 240 to 255
    };
  }
