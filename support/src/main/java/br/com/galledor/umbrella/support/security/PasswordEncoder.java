package br.com.galledor.umbrella.support.security;

/**
 * Password Encoder interface
 *
 *
 */
public interface PasswordEncoder {

    /**
     * Encode the raw password
     *
     * @return the encoded password.
     */
    String encode(CharSequence rawPassword);

    /**
     * Verify if the raw password matches the encoded password
     *
     * @return true if matches, false otherwise.
     */
    boolean matches(CharSequence rawPassword, String encodedPassword);

}
