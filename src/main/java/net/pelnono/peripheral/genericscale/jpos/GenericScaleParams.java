/*
 * Plain holder for a scale's connection settings: the serial line parameters and COM port, the
 * pipe input and output files with a refresh interval, the TCP/IP server and port, a receive
 * timeout, and an answer delay. Each getter returns its field as stored and each setter overwrites
 * it without any check. The fields are package-private, so classes in this package, such as
 * DummyScaleImpl, also read them directly.
 */
package net.pelnono.peripheral.genericscale.jpos;

public class GenericScaleParams {
	// Connection Parameters (SERIAL)
	  int baudRate;
	  int dataBits;
	  int stopBits;
	  int parity;
	  int flowControlMode;
	  
	  
	  String strCOMPort;
	  /**
	   * DummyScaleImpl reads each weight from the first line of this file; null or empty makes it
	   * generate random weights.
	   */
	  String strPipeInputFile;
	  String strPipeOutputFile;
	  int refreshInterval;
	  
	  //(TCPIP)
	  String strTCPIPServer;
    /**
     * The port is held as text, not as a number.
     */
    String strTCPIPPort;
	  
	  int receiveTimeout;
	  
	  //Misc
	  int answerDelay;
	
	
	
	
	/**
	 * The value is in milliseconds; DummyScaleImpl caps it at 3000 when opening, but the value
	 * stored here is kept as set.
	 */
	public int getAnswerDelay() {
		return answerDelay;
	}

	public void setAnswerDelay(int answerDelay) {
		this.answerDelay = answerDelay;
	}

	 public String getTCPIPServer() {
		return strTCPIPServer;
	}
	 public String getTCPIPPort() {
			return strTCPIPPort;
		}

	  public int getreceiveTimeout() {
			return receiveTimeout;
		}
	 
	  public int getBaudrate() {
		return baudRate;
	}
	  
	  public int getDataBits() {
		return dataBits;
	}
	  
	  public int getStopBits() {
		return stopBits;
	}
	  
	  public int getParity() {
		return parity;
	}
	  
	  public int getFlowControlMode() {
		return flowControlMode;
	}
	  
	  public String getComPort() {
		return strCOMPort;
	}
	  
	  public String getPipeInputFile() {
		return strPipeInputFile;
	}
	  public String getPipeOutputFile() {
			return strPipeOutputFile;
		}
	  
	  
	  public void setTCPIPServer(String TCPIPServer) {
		  strTCPIPServer  = TCPIPServer;
		}
	  public void setTCPIPPort(String TCPIPPort) {
			  strTCPIPPort = TCPIPPort;
			}
	  public void setBaudrate(int baudRate) {
		this.baudRate = baudRate;
	}
	  public void setDataBits(int dataBits) {
			this.dataBits = dataBits;
		}
	  public void setStopBits(int stopBits) {
			this.stopBits = stopBits;
		}
	  public void setParity(int parity) {
			this.parity = parity;
		}
	  public void setFlowControlMode(int flowControlMode) {
			this.flowControlMode= flowControlMode;
		}
	  public void setComPort(String port) {
		strCOMPort=port;
	}
	  public void setreceiveTimeout(int pReceiveTimeout) {
			 receiveTimeout=pReceiveTimeout;
		}

	  public void setPipeInputFile(String inputFile) {
			strPipeInputFile=inputFile;
		}
	  public void setPipeOutputFile(String outputFile) {
			strPipeOutputFile=outputFile;
		}

	public int getRefreshInterval() {
		return refreshInterval;
	}

	public void setRefreshInterval(int refreshInterval) {
		this.refreshInterval = refreshInterval;
	}
	
	

}
