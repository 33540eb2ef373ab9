/*
 * Supplies label numbering for views that print bytecode with symbolic jump targets. getLabels
 * collects every pc that needs a label, namely branch and switch targets, exception table pcs and
 * local variable ranges, into a BitSet, then turns it into an ascending array. getLabelNum maps a
 * pc to its 1-based position in that array through binsearch, or to 0 when the pc has no label.
 * Subclasses build the array once per code attribute and pass it to each lookup. qsort is a
 * standalone in-place ascending sort of ints.
 */
package classfile.view;

import classfile.ClassFile;
import classfile.ClassFileConstants;
import classfile.InstructionPtr;
import classfile.util.ByteArray;

import java.io.Writer;
import java.util.BitSet;

public abstract class LabeledView extends ClassFileView implements ClassFileConstants {

	public LabeledView() { }

	public LabeledView(Writer writer) { super(writer); }

	/**
	 * Returns the index of key in an ascending array, or -1 when key is absent.
	 */
	protected static int binsearch(final int[] a, final int key) {
		int mid, low = 0;
		int high = a.length - 1;

		while (low <= high) {
			mid = (low + high) >> 1;
			if (key == a[mid]) return mid;
			else if (key > a[mid]) low = mid + 1;
			else high = mid - 1;
		}

		return -1;
	}

	/**
	 * With labels {0, 7, 15}, pc 7 is at index 1 and gives Label2, while pc 8 is absent and gives
	 * 0, so 0 means no label.
	 */
	protected static int getLabelNum(int[] sL, int key) {
		return binsearch(sL, key) + 1;
	}

	protected int[] getLabels(ClassFile.CodeAttribute cA) {
		int codeLength = cA.getCode().length;
		// There is one bit per pc from 0 to codeLength inclusive, because a range end can equal
		// the code length.
		BitSet labels = new BitSet(codeLength + 1);
		getLabelsFromExceptionTable(cA, labels);
		InstructionPtr iP = new InstructionPtr(cA.getCode());
		ByteArray bA = new ByteArray(0);

		for (; !iP.atEnd(); iP.advance()) {
			int pc = iP.getCodePos();
			switch (iP.getOpcode()) {
				case OPC_ifeq:
				case OPC_ifne:
				case OPC_iflt:
				case OPC_ifge:
				case OPC_ifgt:
				case OPC_ifle:
				case OPC_if_icmpeq:
				case OPC_if_icmpne:
				case OPC_if_icmplt:
				case OPC_if_icmpge:
				case OPC_if_icmpgt:
				case OPC_if_icmple:
				case OPC_if_acmpeq:
				case OPC_if_acmpne:
				case OPC_goto:
				case OPC_jsr:
				case OPC_ifnull:
				case OPC_ifnonnull:
					// <i>if__ branchbyte1 branchbyte2
					// branchbyte1,2
					bA.setWorkingByteArray(iP.getInstruction());
					// The target is pc plus the signed 16-bit offset read from the instruction
					// bytes.
					labels.set(pc + bA.readShort(1)); break;

				case OPC_tableswitch:
					// default target plus one target per jump offset
					labels.set(pc + iP.getDefault());
					// There is one offset per value from low to high inclusive, so low 1 and high
					// 4 give four targets.
					int numOffsets = iP.getHigh() - iP.getLow() + 1;
					int[] jTable = iP.getJumpOffsets();
					for (int i = 0; i < numOffsets; i++)
						labels.set(pc + jTable[i]);
					break;

				case OPC_lookupswitch:
					// default target plus the offset of each match/offset pair
					labels.set(pc + iP.getDefault());
					int[] mOffsets = iP.getMatchOffsets();
					for (int i = 0, nPairs = iP.getNPairs(); i < nPairs; i++)
						labels.set(pc + mOffsets[2 * i + 1]);
					break;

				case OPC_goto_w:
				case OPC_jsr_w:
					// <i>goto_w branchbyte1 branchbyte2 branchbyte3 branchbyte4
					// branchbyte1,2,3,4
					bA.setWorkingByteArray(iP.getInstruction());
					labels.set(pc + bA.readInt(1)); break;
			}
		}

		// Local variable ranges are added only when that attribute is enabled.
		getLabelsFromLocalVariableTable(cA, labels);

		// The set is scanned twice, first to size the result and then to fill it in ascending pc
		// order, which binsearch requires.
		int lCount = 0;

		for (int i = 0; i <= codeLength; i++)
			if (labels.get(i)) ++lCount;

		int[] rVals = new int[lCount];
		int j = 0;

		for (int i = 0; i <= codeLength; i++)
			if (labels.get(i))
				rVals[j++] = i;

		return rVals;
	}

	protected void getLabelsFromExceptionTable(ClassFile.CodeAttribute cA, BitSet labels) {
		int[] exTab = cA.getExceptionTable();
		int len = exTab.length;
		// Entries come in groups of four; the fourth, the catch type, is a pool index and not a
		// pc, so it is skipped.
		for (int i = 0; i < len; i += 4) {
			labels.set(exTab[i + 0]); // start_pc
			labels.set(exTab[i + 1]); // end_pc
			labels.set(exTab[i + 2]); // handler_pc
		}
	}

	protected void getLabelsFromLocalVariableTable(ClassFile.CodeAttribute cA, BitSet labels) {
		if (disableLocalVariableTableAttribute) return;
		ClassFile.Attribute at = cA.findAttribute("LocalVariableTable");
		if (at != null) {
			int[] lVT = ((ClassFile.LocalVariableTableAttribute) at).getLVT();
			int LVTlen = lVT.length;
			for (int i = 0; i < LVTlen; i += 5) {
				labels.set(lVT[i + 0]); // start_pc
				// The end pc is start plus length, and it can equal the code length.
				labels.set(lVT[i + 0] + lVT[i + 1]); // end_pc
			}
		}
	}

	// Sorts in order of least to greatest.
	protected static void qsort(int[] arrayOfInts, int lowindex, int highindex) {
		int i = lowindex;
		int j = highindex;

		// A range of zero or one element is already sorted.
		if (highindex <= lowindex) return;

		// The middle element is the pivot; the two scans stop at elements on the wrong side, and
		// those are swapped.
		int x = (arrayOfInts[(lowindex + highindex) / 2]);

		while (i <= j) {
			while (i < highindex && arrayOfInts[i] < x) i++;
			while (j > lowindex && arrayOfInts[j] > x) j--;
			if (i <= j) {
				// an XOR swap of an element with itself would zero it
				if (i < j) {
					arrayOfInts[i] ^= arrayOfInts[j];
					arrayOfInts[j] ^= arrayOfInts[i];
					arrayOfInts[i] ^= arrayOfInts[j];
				}
				i++;
				j--;
			}
		}

		// After partitioning, j lies below i, and each side is sorted recursively.
		if (lowindex < j) qsort(arrayOfInts, lowindex, j);
		if (i < highindex) qsort(arrayOfInts, i, highindex);
	}
}
