/*
 * Holds styleable data as plain constants: int values from 0 to 39 and int arrays of identifiers,
 * with no methods and nothing computed at run time. Nothing here ties a given int to a given
 * array, so any pairing is made by the code that reads them. The ints are compile-time constants
 * inlined into callers when they compile, while the arrays are single shared objects read through
 * these fields.
 */
package app.res;

/**
 * Declares only static fields; the implicit public constructor yields an instance with no state of
 * its own.
 */
public final class StyleableRes {
    /**
     * Values are not unique: attrA0 and attrA1 are both 4, and many names share 0, so two such
     * constants cannot be case labels of one switch, which would not compile.
     */
    public static final int attrA = 2;
    public static final int attrA0 = 4;
    public static final int attrA1 = 4;
    public static final int attrA2 = 14;
    public static final int attrB = 3;
    public static final int attrB0 = 5;
    public static final int attrB1 = 5;
    public static final int attrC = 4;
    public static final int attrC0 = 6;
    public static final int attrC1 = 6;
    /**
     * Values do not follow the names: after attrC1 at 6, attrC2 drops to 0, so a name's position
     * in this list says nothing about its size.
     */
    public static final int attrC2 = 0;
    public static final int attrD = 5;
    public static final int attrD0 = 7;
    public static final int attrD1 = 7;
    public static final int attrD2 = 1;
    public static final int attrE = 6;
    public static final int attrE0 = 8;
    public static final int attrE1 = 8;
    public static final int attrE2 = 2;
    public static final int attrF = 7;
    public static final int attrF0 = 9;
    public static final int attrF1 = 9;
    public static final int attrG = 8;
    public static final int attrG0 = 10;
    public static final int attrH = 9;
    public static final int attrH0 = 11;
    public static final int attrH1 = 0;
    public static final int attrI = 10;
    public static final int attrI0 = 14;
    public static final int attrI1 = 1;
    public static final int attrJ = 11;
    public static final int attrJ0 = 15;
    public static final int attrJ1 = 2;
    public static final int attrK = 12;
    public static final int attrK1 = 3;
    public static final int attrL = 13;
    public static final int attrL0 = 0;
    public static final int attrL1 = 4;
    public static final int attrM = 14;
    public static final int attrM1 = 5;
    public static final int attrN = 15;
    public static final int attrN0 = 0;
    public static final int attrO = 16;
    public static final int attrO0 = 1;
    public static final int attrO1 = 0;
    public static final int attrP = 17;
    public static final int attrP1 = 1;
    public static final int attrQ = 18;
    public static final int attrQ0 = 0;
    public static final int attrQ1 = 2;
    public static final int attrR = 19;
    public static final int attrR0 = 1;
    public static final int attrR1 = 3;
    public static final int attrS = 20;
    public static final int attrS0 = 2;
    public static final int attrS1 = 4;
    public static final int attrT = 21;
    public static final int attrT1 = 5;
    public static final int attrU = 22;
    public static final int attrU0 = 0;
    public static final int attrU1 = 6;
    public static final int attrV = 23;
    public static final int attrV0 = 1;
    public static final int attrV1 = 7;
    public static final int attrW = 24;
    public static final int attrW0 = 2;
    public static final int attrW1 = 8;
    public static final int attrX = 25;
    public static final int attrX0 = 3;
    public static final int attrX1 = 9;
    public static final int attrY = 26;
    public static final int attrY0 = 4;
    public static final int attrY1 = 10;
    public static final int attrZ = 27;
    public static final int attrZ0 = 5;
    public static final int attrZ1 = 11;
    /**
     * There is no bare attra; the lowercase names start at attra0, so the lowercase entries do not
     * mirror the uppercase ones name for name.
     */
    public static final int attra0 = 28;
    public static final int attra1 = 6;
    public static final int attra2 = 12;
    public static final int attrb = 0;
    public static final int attrb0 = 29;
    public static final int attrb1 = 7;
    public static final int attrb2 = 13;
    public static final int attrc = 1;
    public static final int attrc0 = 30;
    public static final int attrc1 = 8;
    public static final int attrc2 = 14;
    public static final int attrd = 2;
    public static final int attrd0 = 31;
    public static final int attrd1 = 9;
    public static final int attrd2 = 15;
    public static final int attre = 3;
    public static final int attre0 = 32;
    public static final int attre1 = 10;
    public static final int attre2 = 16;
    public static final int attrf = 4;
    public static final int attrf0 = 33;
    public static final int attrf1 = 11;
    public static final int attrf2 = 17;
    public static final int attrg = 5;
    public static final int attrg0 = 34;
    public static final int attrg1 = 12;
    public static final int attrg2 = 18;
    public static final int attrh = 6;
    public static final int attrh0 = 35;
    public static final int attrh1 = 13;
    public static final int attrh2 = 19;
    public static final int attri = 7;
    /**
     * attri0 skips 36 after attrh0 at 35, so these values need not be contiguous.
     */
    public static final int attri0 = 37;
    public static final int attri1 = 14;
    public static final int attri2 = 20;
    public static final int attrj0 = 38;
    public static final int attrj1 = 15;
    public static final int attrj2 = 21;
    public static final int attrk = 0;
    /**
     * attrk0, at 39, is the largest int value in this class.
     */
    public static final int attrk0 = 39;
    public static final int attrk1 = 18;
    public static final int attrk2 = 22;
    public static final int attrl = 1;
    public static final int attrl1 = 19;
    public static final int attrl2 = 23;
    public static final int attrm0 = 0;
    public static final int attrm2 = 24;
    public static final int attrn = 0;
    public static final int attrn0 = 1;
    public static final int attrn1 = 0;
    public static final int attro = 1;
    public static final int attro0 = 2;
    public static final int attro2 = 0;
    public static final int attrp = 2;
    public static final int attrp0 = 3;
    public static final int attrp1 = 0;
    public static final int attrp2 = 1;
    public static final int attrq = 3;
    public static final int attrq0 = 4;
    public static final int attrq2 = 2;
    public static final int attrr = 4;
    public static final int attrr0 = 5;
    public static final int attrr1 = 0;
    public static final int attrr2 = 3;
    public static final int attrs = 5;
    public static final int attrs1 = 1;
    public static final int attrs2 = 4;
    public static final int attrt = 6;
    public static final int attrt0 = 0;
    public static final int attrt2 = 5;
    public static final int attru = 7;
    public static final int attru0 = 1;
    public static final int attru1 = 0;
    public static final int attru2 = 6;
    public static final int attrv = 8;
    public static final int attrv2 = 7;
    public static final int attrw = 9;
    public static final int attrw0 = 0;
    /**
     * From here attrw0 and attrw1 share 0, attrx0 and attrx1 share 1, attry0 and attry1 share 2,
     * and attrz0 and attrz1 share 3.
     */
    public static final int attrw1 = 0;
    public static final int attrw2 = 8;
    public static final int attrx0 = 1;
    public static final int attrx1 = 1;
    public static final int attrx2 = 9;
    public static final int attry = 0;
    public static final int attry0 = 2;
    public static final int attry1 = 2;
    public static final int attry2 = 10;
    public static final int attrz = 1;
    public static final int attrz0 = 3;
    public static final int attrz1 = 3;
    public static final int attrz2 = 12;
    /**
     * Arrays are mutable despite final: the modifier fixes only the reference, so writing an
     * element changes it for every reader in the process. Entries here, as in each array of this
     * class, are in ascending numeric order; this one has 8, so valid positions run 0 to 7.
     */
    public static final int[] styleableA = new int[] {
            0x10100d4, 0x101048f, 0x1010540, 0x7f040146, 0x7f04015a,
            0x7f040227, 0x7f040228, 0x7f040310 };
    /**
     * Two entries, consecutive values.
     */
    public static final int[] styleableJ = new int[] {
            0x7f040224, 0x7f040225 };
    /**
     * Eleven entries; its last two values, 0x7f0402e2 and 0x7f0402e5, recur in styleableX,
     * styleableV0, styleableT0 and styleableQ1, so one value can sit at different positions in
     * different arrays.
     */
    public static final int[] styleableM = new int[] {
            0x1010440, 0x7f040050, 0x7f04005a, 0x7f04005b, 0x7f04005c,
            0x7f04005d, 0x7f04005f, 0x7f040060, 0x7f040061, 0x7f0402e2,
            0x7f0402e5 };
    /**
     * Largest array, with 40 entries, so valid positions run 0 to 39; its first value is also the
     * first of styleableB2.
     */
    public static final int[] styleableX = new int[] {
            0x1010034, 0x1010098, 0x10100ab, 0x101011f, 0x101014f,
            0x10101e5, 0x7f04009d, 0x7f04009e, 0x7f0400a0, 0x7f0400a2,
            0x7f0400a3, 0x7f0400a4, 0x7f0400a6, 0x7f0400a7, 0x7f0400a8,
            0x7f0400a9, 0x7f0400aa, 0x7f0400ab, 0x7f0400ac, 0x7f0400b1,
            0x7f0400b2, 0x7f0400b3, 0x7f0400b5, 0x7f0400bf, 0x7f0400c0,
            0x7f0400c1, 0x7f0400c2, 0x7f0400c3, 0x7f0400c4, 0x7f0400c5,
            0x7f040153, 0x7f04019d, 0x7f0401a8, 0x7f0401ad, 0x7f0402ce,
            0x7f0402e2, 0x7f0402e5, 0x7f0402eb, 0x7f040361, 0x7f040369 };
    /**
     * Six entries, ascending like the rest.
     */
    public static final int[] styleableL0 = new int[] {
            0x7f04009c, 0x7f0400ad, 0x7f0400ae, 0x7f0400af, 0x7f0402f2,
            0x7f0402f4 };
    /**
     * Its first value is also the single entry of styleableK0.
     */
    public static final int[] styleableS0 = new int[] {
            0x7f040058, 0x7f040059 };
    /**
     * Sixteen entries; it shares 0x7f040146 with styleableA, styleableT0 and styleableG1.
     */
    public static final int[] styleableV0 = new int[] {
            0x7f040050, 0x7f040051, 0x7f040065, 0x7f040146, 0x7f040153,
            0x7f040169, 0x7f04016a, 0x7f04019d, 0x7f0401a6, 0x7f040252,
            0x7f0402b6, 0x7f0402ce, 0x7f0402e2, 0x7f0402e5, 0x7f0402eb,
            0x7f04039a };
    /**
     * One entry, so position 0 is the only valid index.
     */
    public static final int[] styleableK0 = new int[] {
            0x7f040058 };
    /**
     * Two entries.
     */
    public static final int[] styleableM0 = new int[] {
            0x7f0401d2, 0x7f04022b };
    /**
     * Three entries; the first two start with 0x101, the third with 0x7f.
     */
    public static final int[] styleableP0 = new int[] {
            0x1010109, 0x1010200, 0x7f040191 };
    /**
     * Twenty entries; the first five start with 0x101 and the rest with 0x7f.
     */
    public static final int[] styleableT0 = new int[] {
            0x10101b7, 0x10101b8, 0x10101b9, 0x10101ba, 0x10101e5,
            0x7f040050, 0x7f040051, 0x7f0400fe, 0x7f040146, 0x7f0401a7,
            0x7f0401a9, 0x7f0401aa, 0x7f0401ab, 0x7f0401ae, 0x7f0401af,
            0x7f0402ce, 0x7f0402e2, 0x7f0402e5, 0x7f040312, 0x7f040313 };
    /**
     * styleableM1 and styleableO1 hold the same single value but are separate array objects, so ==
     * between them is false while Arrays.equals is true.
     */
    public static final int[] styleableM1 = new int[] {
            0x7f04039b };
    public static final int[] styleableO1 = new int[] {
            0x7f04039b };
    /**
     * Two entries, both also found in styleableM, styleableX, styleableV0 and styleableT0.
     */
    public static final int[] styleableQ1 = new int[] {
            0x7f0402e2, 0x7f0402e5 };
    /**
     * One entry.
     */
    public static final int[] styleableT1 = new int[] {
            0x7f04005e };
    /**
     * Ten entries, all starting with 0x7f0400.
     */
    public static final int[] styleableV1 = new int[] {
            0x7f0400f9, 0x7f0400fa, 0x7f0400fb, 0x7f0400fc, 0x7f0400fd,
            0x7f0400ff, 0x7f040100, 0x7f040101, 0x7f040102, 0x7f040103 };
    /**
     * Six entries; only the first starts with 0x101.
     */
    public static final int[] styleableG1 = new int[] {
            0x101011f, 0x7f040024, 0x7f040038, 0x7f04004d, 0x7f040146,
            0x7f04024e };
    /**
     * Twenty-five entries, the second largest array after styleableX, all starting with 0x7f0403.
     */
    public static final int[] styleableN1 = new int[] {
            0x7f040326, 0x7f040327, 0x7f040328, 0x7f040329, 0x7f04032a,
            0x7f04032b, 0x7f04032c, 0x7f04032d, 0x7f04032e, 0x7f04032f,
            0x7f040330, 0x7f040331, 0x7f040332, 0x7f040333, 0x7f040334,
            0x7f040335, 0x7f040336, 0x7f040337, 0x7f040338, 0x7f040339,
            0x7f04033a, 0x7f04033b, 0x7f04033d, 0x7f04033e, 0x7f04033f };
    /**
     * Sixteen entries; the first twelve start with 0x101 and the last four with 0x7f.
     */
    public static final int[] styleableN2 = new int[] {
            0x1010095, 0x1010096, 0x1010097, 0x1010098, 0x101009a, 0x101009b,
            0x1010161, 0x1010162, 0x1010163, 0x1010164, 0x10103ac, 0x1010585,
            0x7f040186, 0x7f04018f, 0x7f040344, 0x7f040364 };
    /**
     * Three entries, the last array of the class.
     */
    public static final int[] styleableB2 = new int[] {
            0x1010034, 0x7f040151, 0x7f040152 };
}
