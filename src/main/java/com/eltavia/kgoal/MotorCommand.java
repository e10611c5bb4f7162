/*
 * Builds the 20-byte packet of ten 16-bit values for the device's control characteristic. init
 * takes the slope and the intercept and splits each into a direction flag (0 when non-negative, 1
 * when negative) and an absolute value. It fills the other slots with fixed constants, writing
 * each value in order through fillDataList into its 1-based slot. shortToByteArray puts every
 * value in big-endian order.
 */
package com.eltavia.kgoal;

import android.util.Log;

public class MotorCommand {
	
	private final String LOG_TAG = MotorCommand.class.getSimpleName(); 
	public static final String kGoalPeripheralName = "kGoal";
	public static final String kGoalServiceKey = "8E7C6065-7656-17AD-1B41-B53D1A548E0D";
	public static final String kGoalControlCharacteristicKey = "453AD6D2-C7F2-16AE-6948-1859E5F040D0";
		
	public static final short KG_PILLOW_XMIN = 0x00;
	public static final short KG_PILLOW_XMAX = 0x40;
	public static final short KG_PILLOW_SLOPE = 0X05;
	public static final short KG_PILLOW_INTERCEPT = 0X00;
	public static final short KG_PILLOW_PWM = 0X60;
		
	/**
	 * Example: init(-5, 3, ...) gives P4=1, P5=5, P6=0, P7=3, so bytes 6..7 are 00 01 and bytes
	 * 8..9 are 00 05. Each magnitude is cast to short, which keeps only its low 16 bits.
	 */
	public byte [] init(int slope, int yIntercept, int pwmFreq, int xMin, int xMax){
	 	
	 	// Ten parameters, each written as a big-endian short
	 	byte [] queuedParameters = new byte [20];
	 	
	 	try {
	 		// The slot counter is 1-based and must advance after every write, or the next value
	 		// overwrites the previous one.
	 		int elementNum = 1;

	 		short P1 = 0;
	 		queuedParameters = fillDataList(queuedParameters, elementNum, P1);
	 		elementNum++;

	 		short P2 = 2;
	 		queuedParameters = fillDataList(queuedParameters, elementNum, P2);
	 		elementNum++;

	 		short P3 = 7;
	 		queuedParameters = fillDataList(queuedParameters, elementNum, P3);
	 		elementNum++;
	 		
	 		/*P4:  The direction of the slope*/
	 		short P4 = (short) (slope >= 0 ? 0 : 1 );	
	 		queuedParameters = fillDataList(queuedParameters, elementNum, P4);
	 		elementNum++;
	 		
	 		/*P5:  Absolute value of the slope*/
	 		short P5 = (short) Math.abs(slope);
	 		queuedParameters = fillDataList(queuedParameters, elementNum, P5);
	 		elementNum++;
	 		
	 		/*P6:  The direction of the intercept*/
	 		short P6 = (short) (yIntercept >= 0 ? 0 : 1 );	
	 		queuedParameters = fillDataList(queuedParameters, elementNum, P6);
	 		elementNum++;

	 		/*P7:  Absolute value of the Y intercept*/
	 		short P7 = (short) Math.abs(yIntercept);
	 		queuedParameters = fillDataList(queuedParameters, elementNum, P7);
	 		elementNum++;

	 		/*P8 - P10:  fixed values*/
	 		queuedParameters = fillDataList(queuedParameters, elementNum, (short) 96);
	 		elementNum++;

	 		queuedParameters = fillDataList(queuedParameters, elementNum, (short) 64);
	 		elementNum++;

	 		queuedParameters = fillDataList(queuedParameters, elementNum, (short) 64);
	 		elementNum++;
	 	} catch (Exception e) {
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG +"\n" + e.toString());
			e.printStackTrace();
	 	}
	 	return queuedParameters;
	}
	
	// Writes num into the two bytes belonging to the 1-based element position
	private byte[] fillDataList (byte[]list , int elementNum , short num){
		byte [] numBytes = shortToByteArray(num);
		int byteIndex = 0;
		// Slot n occupies bytes 2n-2 and 2n-1, so slot 1 is bytes 0..1 and slot 10 is bytes
		// 18..19. Any slot above 10 would throw ArrayIndexOutOfBoundsException on the 20-byte
		// array.
		for (int i=elementNum*2-2;i<elementNum*2;i++){
			list[i]= numBytes[byteIndex];
			byteIndex++;
		}
		return list;
		
		
	}
	
    /**
     * Fills the buffer from index 1 down to 0, taking the low byte each time and shifting right 8,
     * so the result is big-endian. For example, 96 (0x0060) becomes {0x00, 0x60}, and -1 becomes
     * {0xFF, 0xFF} because the shift keeps the sign.
     */
    public static byte[] shortToByteArray(short s) {
        byte[] shortBuf = new byte[2];
        for(int i=1; i>=0; i--) {
            shortBuf[i] = (byte) (s & 0xff);
            s >>= 8;
        }
        return shortBuf;
    }
	
}
