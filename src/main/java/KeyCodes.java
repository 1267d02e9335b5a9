/**
 * Names the byte values 0 to 17 as constants, so implementing classes can refer to them without
 * qualification.
 */
interface KeyCodes {
    byte CODE_0 = 0;
    byte CODE_1 = 1;
    byte CODE_2 = 2;
    byte CODE_3 = 3;
    byte CODE_4 = 4;
    byte CODE_5 = 5;
    byte CODE_6 = 6;
    byte CODE_7 = 7;
    byte CODE_8 = 8;
    byte CODE_9 = 9;
    byte CODE_10 = 10;
    byte CODE_11 = 11;
    byte CODE_12 = 12;
    byte CODE_13 = 13;
    byte CODE_14 = 14;
    byte CODE_15 = 15;
    byte CODE_16 = 16;
    byte CODE_17 = 17;
}
