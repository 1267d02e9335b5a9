/**
 * Nineteen byte constants, cmd0 through cmd18, each holding the number in its own name; as
 * interface fields they are implicitly public, static and final.
 */
interface CommandCodes {
    byte cmd0 = 0;
    byte cmd1 = 1;
    byte cmd2 = 2;
    byte cmd3 = 3;
    byte cmd4 = 4;
    byte cmd5 = 5;
    byte cmd6 = 6;
    byte cmd7 = 7;
    byte cmd8 = 8;
    byte cmd9 = 9;
    byte cmd10 = 10;
    byte cmd11 = 11;
    byte cmd12 = 12;
    byte cmd13 = 13;
    byte cmd14 = 14;
    byte cmd15 = 15;
    byte cmd16 = 16;
    byte cmd17 = 17;
    byte cmd18 = 18;
}
