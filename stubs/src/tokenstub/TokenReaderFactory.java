package tokenstub;

import java.util.Collections;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/**
 * STAND-IN, not part of the product: a "PC/SC" terminal factory with one reader, which holds a
 * card while the token file exists. It only answers whether a card is present; it cannot connect
 * to one or wait for a change.
 */
public class TokenReaderFactory extends TerminalFactorySpi {

    public TokenReaderFactory(Object params) {
    }

    @Override
    protected CardTerminals engineTerminals() {
        return new Readers();
    }

    static class Readers extends CardTerminals {
        private final Reader reader = new Reader();

        @Override
        public List<CardTerminal> list(State state) {
            boolean wanted = switch (state) {
                case ALL -> true;
                case CARD_PRESENT -> reader.isCardPresent();
                case CARD_ABSENT -> !reader.isCardPresent();
                // The stand-in keeps no history of insertions and removals.
                default -> false;
            };
            return wanted ? List.of(reader) : Collections.emptyList();
        }

        @Override
        public boolean waitForChange(long timeout) throws CardException {
            throw new CardException("The reader stand-in cannot wait for a change.");
        }
    }

    static class Reader extends CardTerminal {
        @Override
        public String getName() {
            return "Token stand-in reader";
        }

        @Override
        public Card connect(String protocol) throws CardException {
            throw new CardException("The reader stand-in cannot connect to a card.");
        }

        @Override
        public boolean isCardPresent() {
            return TokenProvider.isPlugged();
        }

        @Override
        public boolean waitForCardPresent(long timeout) throws CardException {
            throw new CardException("The reader stand-in cannot wait for a card.");
        }

        @Override
        public boolean waitForCardAbsent(long timeout) throws CardException {
            throw new CardException("The reader stand-in cannot wait for a card.");
        }
    }
}
