package unnamed;

/**
 * Waits for a CAPTCHA image: deliver gets the image bytes (null when none came) and the token
 * they belong to.
 */
public interface CaptchaWaiter {
	void deliver(byte[] image, String token);
}
