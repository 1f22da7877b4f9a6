package cert;

public interface ErrorCallback {
	void onError(int retry, String msg, String certStatus);
}
