/*
 * Simulates a scale behind the generic scale interfaces without using any hardware. open copies
 * the input file path and the answer delay from the parameters, capping the delay at 3000 ms. Each
 * weight request then takes its gross weight from the first line of that file or, when no file is
 * set, from a random number. Tare, the enable flag, the weight count, the calibration number and
 * the last response string are instance state shared by all methods: readWeight updates the last
 * two and retrieveStatistics reports them. While the device is disabled, zeroScale, setTareWeight
 * and writeToScaleDisplay return SCALE_DISABLE and readWeight only waits.
 */
package net.pelnono.peripheral.genericscale.jpos;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Random;

import net.pelnono.peripheral.genericscale.jpos.utils.Tracer;

public class DummyScaleImpl implements GenericScaleConst, GenericScaleSerial,
		BaseCommunicationEventCallback {

	private boolean deviceEnabled = false;

	/**
	 * Subtracted from every gross weight to give the net weight; it starts at 0 and is changed
	 * only by setTareWeight and zeroScale.
	 */
	private int cTareWeight = 0;

	private String strInputFile = null;
	private Random rand = new Random();
	private String calibrationNumber="UNKNOWN";
	/**
	 * Counts getGrossWeight calls from both readWeight and processWeightRecord; readWeight appends
	 * the count to the calibration number.
	 */
	private int cntWeights =0;
	private String lastScaleResponse="UNKNOWN";
	/**
	 * Milliseconds to sleep before each simulated answer; 0 or less means no wait.
	 */
	private int answerDelay;

	public DummyScaleImpl(String communicationType) {
	}

	@Override
	public int close() {
		return 0;
	}

	@Override
	public synchronized void fireBaseSerialEvent(BaseSerialEvent e) {
	}

	@Override
	public int open(String strID, int timeout, GenericScaleParams scaleParams) {
		  // The file is reopened on every weight request, so a test can change the weight by
		  // rewriting the file's first line while the device is open.
		  strInputFile=scaleParams.strPipeInputFile;
	      answerDelay=scaleParams.getAnswerDelay();
	      // A delay of 5000 becomes 3000; negative values are kept and simply skip the sleep.
	      if (answerDelay > 3000)
	        answerDelay = 3000;

		return 0;
	}

	/**
	 * The counter is incremented before reading, so failed reads are counted too. A missing file,
	 * an empty file (readLine gives null) or non-numeric text prints the exception and yields 0.
	 */
	private long getGrossWeight() {
		cntWeights++;
		if (strInputFile != null && !strInputFile.isEmpty()) {
			try (BufferedReader buf = new BufferedReader(new InputStreamReader(
					new FileInputStream(strInputFile)))) {
				String line = buf.readLine();
				return Long.parseLong(line);

			} catch (Exception e) {
				System.out.println("Exception while reading from file "
						+ strInputFile + ":" + e);
			}
			return 0;
		}
		// nextInt(20000) gives 0 to 19999, so the random weight lies between 1 and 20000 and is
		// never zero.
		return 1 + rand.nextInt(20000);
	}

	@Override
	public int processWeightRecord(GenericScaleDataAnswer genericScaleDataAnswer) {
		
		// Unlike readWeight, this fills the answer even while the device is disabled and leaves
		// the calibration number and last response unchanged.
		if (answerDelay > 0)
		      try
		      {
		      Thread.sleep(answerDelay);
		      }
		      catch (Exception ex)
		      {
		      Thread.currentThread().interrupt();
		      }
		

		
		genericScaleDataAnswer.grossWeightValue = getGrossWeight();
		// Net may be negative: a file weight of 0 with a tare of 50 gives -50.
		genericScaleDataAnswer.netWeightValue = genericScaleDataAnswer.grossWeightValue
				- cTareWeight;
		genericScaleDataAnswer.tareWeightValue = cTareWeight;
		genericScaleDataAnswer.measureUnit = KG;
		
		return 0;
	}

	@Override
	public int readWeight(long lTimeOut, GenericScaleDataAnswer genericscaleInfo) {
		if (deviceEnabled) {
			if (answerDelay > 0)
		      try
		      {
		      Thread.sleep(answerDelay);
		      }
		      catch (Exception ex)
		      {
		      Thread.currentThread().interrupt();
		      }
		    
			
			genericscaleInfo.grossWeightValue = getGrossWeight();
			genericscaleInfo.netWeightValue = genericscaleInfo.grossWeightValue
					- cTareWeight;
			genericscaleInfo.tareWeightValue = cTareWeight;
			genericscaleInfo.measureUnit = KG;
			// The number changes with every weight; the third weight request gives "1234567-3".
			calibrationNumber="1234567-"+cntWeights;
			genericscaleInfo.calibrationNumber=calibrationNumber;
			// Keeps a simulated raw response built from gross, net, tare and calibration number,
			// joined by ETX; retrieveStatistics reports it as DEVICE_LAST_RESPONSE.
			lastScaleResponse="00815"+ETX+"+"+genericscaleInfo.grossWeightValue+ETX+","+genericscaleInfo.netWeightValue+ETX+"."+genericscaleInfo.tareWeightValue+ETX+"Ukg@Z"+genericscaleInfo.calibrationNumber+"\r\n\0\0\0\0";
			
			
			// An interrupt during this extra 100 ms wait returns -1, but the answer fields have
			// already been filled.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return -1;
			}
		} else {

			// Disabled: the answer is left untouched and 0 is still returned after 200 ms.
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return -1;
			}

		}
		return 0;
	}

	@Override
	public void setDeviceEnabled(boolean value) {
		deviceEnabled = value;
	}

	/******************************************************************************/
	/**
	 * zeroScale
	 * 
	 * Resets the tare weight to zero
	 */
	@Override
	public int zeroScale() {
		int returnValue;

		// Zeroing is not allowed while the device is disabled
		if (!deviceEnabled) {
			return SCALE_DISABLE;
		}

		// Simulate weight busy time
		if (answerDelay > 0)
		      try
		      {
		      Thread.sleep(answerDelay);
		      }
		      catch (Exception ex)
		      {
		      Thread.currentThread().interrupt();
		      }
		    
		
		// The device stays marked disabled for the whole 5-second zeroing. If interrupted, it is
		// re-enabled and -1 is returned with the tare unchanged.
		setDeviceEnabled(false);
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			setDeviceEnabled(true);
			return -1;
		}
		// Reset tare weight
		cTareWeight = 0;
		returnValue = 0;
		
		
		setDeviceEnabled(true);
		return returnValue;
	}

	@Override
	public void setTracerInstance(Tracer newInstance) {
		
		
	}

	@Override
	public int writeToScaleDisplay(String strInfo) {
		if (!deviceEnabled) {
			return SCALE_DISABLE;
		}
		
		if (answerDelay > 0)
		      try
		      {
		      Thread.sleep(answerDelay);
		      }
		      catch (Exception ex)
		      {
		      Thread.currentThread().interrupt();
		      }
		    
		
		// Null and empty text both print the <null> marker.
		if (strInfo!=null && !strInfo.isEmpty())
		System.out.println("ScaleDisplay:"+strInfo+":");
		else
		System.out.println("ScaleDisplay:<null>:");	
		return 0;


	}

	@Override
	public synchronized void fireBasePipeEvent(BasePipeEvent e) {
	}

	@Override
	public int setTareWeight(int iTareValue) {
		if (!deviceEnabled) {
			return SCALE_DISABLE;
		}
		//Simulate busy delay
		
		if (answerDelay > 0)
		      try
		      {
		      Thread.sleep(answerDelay);
		      }
		      catch (Exception ex)
		      {
		      Thread.currentThread().interrupt();
		      }
		    
		

		/* Tare is only stored if it is < 100 */
		if (iTareValue < 100){
			//Store Tare
			cTareWeight = iTareValue;
		}

		// Values of 100 or more are dropped but still return 0; negative values are stored, so a
		// tare of -20 makes the net weight 20 above the gross weight.
		return 0;
	}

	@Override
	public void retrieveStatistics(String[] astrStatistics) {
		// Only slots 7 to 12 are written, so the array needs at least 13 entries; shorter arrays
		// are left untouched, and slots 0 to 6 are never filled here.
		if (astrStatistics.length < 13)
		      return;
		    
		if (answerDelay > 0)
		      try
		      {
		      Thread.sleep(answerDelay);
		      }
		      catch (Exception ex)
		      {
		      Thread.currentThread().interrupt();
		      }
		    
		astrStatistics[7]="DEVICE_FIRMWARE_DATE=unknown";
		astrStatistics[8]="DEVICE_FIRMWARE_VERSION=unknown";
		astrStatistics[9]="DEVICE_SERIAL_NUMBER=unknown";
		astrStatistics[10]="DEVICE_PRODUCTION_DATE=";
		astrStatistics[11]="DEVICE_CALIBRATION_NUMBER="+ calibrationNumber;
		astrStatistics[12]="DEVICE_LAST_RESPONSE="+ lastScaleResponse;
	
	}
}
