import java.util.HexFormat;

import org.quadeto.bip39.Mnemonic;

/**
 * Parses the phrase given as arguments, guessing its language, or generates a 12-word English
 * mnemonic when none is given; prints the language, the entropy and the seed (empty passphrase).
 */
public class Example {
    public static void main(String[] args) {
        Mnemonic mnemonic;
        if (args.length == 0) {
            mnemonic = Mnemonic.generate(12);
            System.out.println("mnemonic: " + mnemonic);
        } else {
            mnemonic = Mnemonic.parse(String.join(" ", args));
        }
        HexFormat hex = HexFormat.of();
        System.out.println("language: " + mnemonic.language());
        System.out.println("entropy:  " + hex.formatHex(mnemonic.toEntropy()));
        System.out.println("seed:     " + hex.formatHex(mnemonic.toSeed("")));
    }
}
