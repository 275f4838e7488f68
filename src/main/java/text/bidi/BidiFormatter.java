package text.bidi;

import android.text.SpannableStringBuilder;

import androidx.core.text.TextDirectionHeuristicCompat;
import androidx.core.text.TextDirectionHeuristicsCompat;
import androidx.core.text.TextUtilsCompat;

import java.util.Locale;

/**
 * Wraps text in Unicode bidi control characters so it shows with its own direction inside a
 * left-to-right or right-to-left context.
 */
public final class BidiFormatter {

  /**
   * {@code FLAG_STEREO_RESET} enables the directional mark that is inserted before wrapped text.
   */
  private static final int FLAG_STEREO_RESET = 2;
  private final int flags;

  /**
   * A class for constructing a customized BidiFormatter object.
   */
  public static final class Builder {

    private boolean isRtlContext;
    private int flags;
    private TextDirectionHeuristicCompat textDirectionHeuristic;

    /**
     * Constructor. The context directionality is taken from the default locale.
     */
    public Builder() {
      // The locale's direction is fixed when the builder is made. Later locale changes don't
      // affect it.
      initialize(isRtlLocale(Locale.getDefault()));
    }

    /**
     * Initializes the builder with default settings.
     *
     * @param isRtlContext True if the context is right to left.
     */
    private void initialize(boolean isRtlContext) {
      this.isRtlContext = isRtlContext;
      textDirectionHeuristic = defaultTextDirectionHeuristic;
      flags = FLAG_STEREO_RESET;
    }

    /**
     * Chooses a constant appropriate default BidiFormatter instance for the context directionality
     * (isRtlContext).
     */
    private static BidiFormatter getCachedInstance(boolean isRtlContext) {
      return isRtlContext ? defaultRtlInstance : defaultLtrInstance;
    }

    /**
     * Returns the configured {@link BidiFormatter} instance. If the requested configuration happens
     * to be the default one, a cached default instance is returned. Otherwise a new instance is
     * created.
     */
    public BidiFormatter build() {
      // The shared instances are returned whenever flags and heuristic are the defaults. The
      // heuristic is compared by identity.
      if (flags == FLAG_STEREO_RESET &&
          textDirectionHeuristic == defaultTextDirectionHeuristic) {
        return getCachedInstance(isRtlContext);
      }
      return new BidiFormatter(isRtlContext, flags, textDirectionHeuristic);
    }
  }

  /**
   * Must stay declared above defaultLtrInstance and defaultRtlInstance. Static fields initialize
   * in text order, and those instances take this value in their constructors.
   */
  private static final TextDirectionHeuristicCompat defaultTextDirectionHeuristic =
          TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR;

  static boolean isRtlLocale(Locale locale) {
    // Only a result of 1 counts as right-to-left. Any other value gives a left-to-right context.
    return TextUtilsCompat.getLayoutDirectionFromLocale(locale) == 1;
  }

  /**
   * Estimates the directionality of a text from its strongly directional characters and
   * embedding controls, optionally skipping HTML tags and entities.
   */
  private static class DirectionalityEstimator {

    /**
     * Length of the text.
     */
    private final int length;
    private final boolean isHtml;
    private final CharSequence text;
    private int index;
    private char lastChar;

    DirectionalityEstimator(CharSequence text, boolean isHtml) {
      this.text = text;
      this.isHtml = isHtml;
      this.length = text.length();
    }

    /** directionalityCache caches Character.getDirectionality for the first characters to speed up processing. */
    private static final byte[] directionalityCache = new byte[0x700];
    static {
      for (char ch = 0; ch < 0x700; ch++) {
        directionalityCache[ch] = Character.getDirectionality(ch);
      }
    }

    private static byte getCachedDirectionality(char ch) {
      if (ch < 0x700) {
        return directionalityCache[ch];
      } else {
        return Character.getDirectionality(ch);
      }
    }

    /**
     * Called after the ';' of a possible entity has been consumed. If '&' is found first, the
     * whole entity counts as whitespace and index is left at the '&'. If another ';' or the start
     * comes first, index is restored and the ';' alone counts as a neutral. E.g. in "a&amp;" the
     * scan stops at index 1.
     */
    private byte skipEntityBackward() {
      int p = index;
      while (index > 0) {
        lastChar = text.charAt(--index);
        if (lastChar == '&') {
          return Character.DIRECTIONALITY_WHITESPACE;
        }
        if (lastChar == ';') {
          break;
        }
      }
      index = p;
      lastChar = ';';
      return Character.DIRECTIONALITY_OTHER_NEUTRALS;
    } // skipEntityBackward

    /**
     * Called after '&'. Consumes up to and including the next ';', or to the end of the text when
     * there is none, and reports whitespace either way.
     */
    private byte skipEntityForward() {
      while (index < length) {
        lastChar = text.charAt(index++);
        if (lastChar == ';') {
          return Character.DIRECTIONALITY_WHITESPACE;
        }
      }
      return Character.DIRECTIONALITY_WHITESPACE;
    } // skipEntityForward

    /**
     * Called after the '>' has been consumed. Quoted values are skipped whole, so a '<' or '>'
     * inside quotes doesn't end the tag. Without a matching '<', index is restored and only the
     * '>' counts, as a neutral.
     */
    private byte skipTagBackward() {
      int p = index;
      while (index > 0) {
        lastChar = text.charAt(--index);
        if (lastChar == '<') {
          return Character.DIRECTIONALITY_WHITESPACE;
        }
        if (lastChar == '>') {
          break;
        }
        if (lastChar == '"' || lastChar == '\'') { // squoted substring
          char q = lastChar;
          while (index > 0) {
            lastChar = text.charAt(--index);
            if (lastChar == q) {
              break;
            }
          }
        }
      }
      index = p;
      lastChar = '>';
      return Character.DIRECTIONALITY_OTHER_NEUTRALS;
    } // skipTagBackward

    /**
     * Forward mirror of skipTagBackward. An unclosed tag or quote restores index and leaves the
     * '<' as a neutral.
     */
    private byte skipTagForward() {
      int p = index;
      while (index < length) {
        lastChar = text.charAt(index++);
        if (lastChar == '>') {
          return Character.DIRECTIONALITY_WHITESPACE;
        }
        if (lastChar == '"' || lastChar == '\'') { // squoted substring
          char q = lastChar;
          while (index < length) {
            lastChar = text.charAt(index++);
            if (lastChar == q) {
              break;
            }
          }
        }
      }
      index = p;
      lastChar = '<';
      return Character.DIRECTIONALITY_OTHER_NEUTRALS;
    } // skipTagForward

    /*
     * Returns the directionality of the character before the current index and moves the index
     * back past it.
     */
    byte getDirectionalityBackward() {
      // Precondition: index > 0. A low surrogate that ends a pair steps back over both chars; an
      // unpaired one steps back by one.
      if (Character.isLowSurrogate(lastChar = text.charAt(index - 1))) {
        int cp = Character.codePointBefore(text, index);
        index -= Character.charCount(cp);
        return Character.getDirectionality(cp);
      } else {
        --index;
        byte dir = getCachedDirectionality(lastChar);
        if (isHtml) {
          if (lastChar == '>') {
            dir = skipTagBackward();
          } else if (lastChar == ';') {
            dir = skipEntityBackward();
          }
        }
        return dir;
      }
    } // getDirectionalityBackward

    byte getDirectionalityForward() {
      // Precondition: index < length. A surrogate pair is read as one code point and advances
      // index by two.
      if (Character.isHighSurrogate(lastChar = text.charAt(index))) {
        int cp = Character.codePointAt(text, index);
        index += Character.charCount(cp);
        return Character.getDirectionality(cp);
      } else {
        ++index;
        byte dir = getCachedDirectionality(lastChar);
        if (isHtml) {
          if (lastChar == '<') {
            dir = skipTagForward();
          } else if (lastChar == '&') {
            dir = skipEntityForward();
          }
        }
        return dir;
      }
    } // getDirectionalityForward

    /**
     * Empty text gives UNKNOWN. At level 0 a strong char decides at once. Inside an embedding, the
     * first char that is not a boundary neutral ends the scan. E.g. RLE then 'x' returns
     * RIGHT_TO_LEFT from the embedding, not from the letter.
     */
    int getEntryDirection() {
      index = 0;
      int embeddingLevel = 0;
      int embeddingDirection = EntryDirection.UNKNOWN;
      int firstNonEmptyEmbeddingLevel = 0;
      // scan forward until a strong or neutral character is found
      while (index < length && firstNonEmptyEmbeddingLevel == 0) {
        switch (getDirectionalityForward()) {
          case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
          case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
            ++embeddingLevel;
            embeddingDirection = EntryDirection.LEFT_TO_RIGHT;
            break;
          case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
          case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
            ++embeddingLevel;
            embeddingDirection = EntryDirection.RIGHT_TO_LEFT;
            break;
          case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
            // A stray PDF can push the level below zero. The scan then also stops at the next char
            // that is not a boundary neutral.
            --embeddingLevel;
            embeddingDirection = EntryDirection.UNKNOWN;
            break;
          case Character.DIRECTIONALITY_BOUNDARY_NEUTRAL:
            break;
          case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
            if (embeddingLevel == 0) {
              return EntryDirection.LEFT_TO_RIGHT;
            }
            firstNonEmptyEmbeddingLevel = embeddingLevel;
            break;
          case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
          case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
            if (embeddingLevel == 0) {
              return EntryDirection.RIGHT_TO_LEFT;
            }
            firstNonEmptyEmbeddingLevel = embeddingLevel;
            break;
          default:
            firstNonEmptyEmbeddingLevel = embeddingLevel;
            break;
        }
      }
      if (firstNonEmptyEmbeddingLevel == 0) {
        return EntryDirection.UNKNOWN;
      }
      // This is set only when the last control before that char opened an embedding. A PDF in
      // between resets it, so the opener must be found by walking back.
      if (embeddingDirection != EntryDirection.UNKNOWN) {
        return embeddingDirection;
      }
      // walk back to the embedding that opened the first non-empty level
      while (index > 0) {
        // Going backward, a PDF opens a level and an embedding char closes one. The first opener
        // met at the recorded level decides.
        switch (getDirectionalityBackward()) {
          case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
          case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
            if (firstNonEmptyEmbeddingLevel == embeddingLevel) {
              return EntryDirection.LEFT_TO_RIGHT;
            }
            --embeddingLevel;
            break;
          case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
          case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
            if (firstNonEmptyEmbeddingLevel == embeddingLevel) {
              return EntryDirection.RIGHT_TO_LEFT;
            }
            --embeddingLevel;
            break;
          case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
            ++embeddingLevel;
            break;
          default:
            break;
        }
      }
      return EntryDirection.UNKNOWN;
    } // getEntryDirection

    /**
     * Scans from the end; empty text gives UNKNOWN. A strong char outside any embedding decides at
     * once. Otherwise the embedding holding the last non-neutral char decides, e.g. "a", RLE, an
     * RTL letter, PDF gives RIGHT_TO_LEFT from the RLE.
     */
    int getExitDirection() {
      index = length;
      int embeddingLevel = 0;
      int lastNonEmptyEmbeddingLevel = 0;
      while (index > 0) {
        switch (getDirectionalityBackward()) {
          case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
            if (embeddingLevel == 0) {
              return EntryDirection.LEFT_TO_RIGHT;
            }
            if (lastNonEmptyEmbeddingLevel == 0) {
              lastNonEmptyEmbeddingLevel = embeddingLevel;
            }
            break;
          case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
          case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
            // With both levels at 0, an opener met before anything non-neutral, such as one left
            // unclosed at the end, decides the exit direction by itself.
            if (lastNonEmptyEmbeddingLevel == embeddingLevel) {
              return EntryDirection.LEFT_TO_RIGHT;
            }
            --embeddingLevel;
            break;
          case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
          case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
            if (embeddingLevel == 0) {
              return EntryDirection.RIGHT_TO_LEFT;
            }
            if (lastNonEmptyEmbeddingLevel == 0) {
              lastNonEmptyEmbeddingLevel = embeddingLevel;
            }
            break;
          case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
          case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
            if (lastNonEmptyEmbeddingLevel == embeddingLevel) {
              return EntryDirection.RIGHT_TO_LEFT;
            }
            --embeddingLevel;
            break;
          case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
            ++embeddingLevel;
            break;
          case Character.DIRECTIONALITY_BOUNDARY_NEUTRAL:
            break;
          default:
            if (lastNonEmptyEmbeddingLevel == 0) {
              lastNonEmptyEmbeddingLevel = embeddingLevel;
            }
            break;
        }
      }
      return EntryDirection.UNKNOWN;
    } // getExitDirection

    /**
     * Estimated directionality values: unknown, left-to-right or right-to-left.
     */
    private static class EntryDirection {

      static final int UNKNOWN = 0;
      /**
       * getLeadingMark and getTrailingMark compare against these raw values: 1 is right-to-left
       * and -1 is left-to-right.
       */
      static final int LEFT_TO_RIGHT = -1;
      static final int RIGHT_TO_LEFT = 1;
    }
  } // class DirectionalityEstimator

  private static int entryDirection(CharSequence str) {
    // Both helpers scan as plain text, so HTML tags and entities count as ordinary characters.
    return (new DirectionalityEstimator(str, false)).getEntryDirection();
  }

  private static int exitDirection(CharSequence str) {
    return (new DirectionalityEstimator(str, false)).getExitDirection();
  }

  // Unicode formatting characters and string literals.
  private static final char LRM_CHAR = '\u200E';
  private static final char RLM_CHAR = '\u200F';
  private static final char LRE_CHAR = '\u202A';
  private static final char RLE_CHAR = '\u202B';
  private static final char PDF_CHAR = '\u202C';
  private static final String LRM_STRING = Character.toString(LRM_CHAR);
  private static final String RLM_STRING = Character.toString(RLM_CHAR);

  /**
   * Factory for creating an instance of BidiFormatter for the default locale directionality.
   */
  public static BidiFormatter getInstance() {
    // Reads the default locale on every call and returns the matching shared instance.
    return new Builder().build();
  }

  /**
   * Whether the context directionality is RTL or not.
   */
  private final boolean isRtlContext;

  /**
   * Default constant instances of BidiFormatter:
   */
  static final BidiFormatter defaultLtrInstance =
      new BidiFormatter(false, FLAG_STEREO_RESET, defaultTextDirectionHeuristic);
  static final BidiFormatter defaultRtlInstance =
      new BidiFormatter(true, FLAG_STEREO_RESET, defaultTextDirectionHeuristic);

  /**
   * Specifies directionality (RTL or LTR) algorithm to be used.
   */
  private final TextDirectionHeuristicCompat textDirectionHeuristic;

  /**
   * Constructor.
   *
   * @param isRtlContext Whether the context directionality is RTL or not.
   * @param flags The option flags.
   * @param heuristic The algorithm to be used to determine the directionality of the text.
   */
  BidiFormatter(boolean isRtlContext,
                int flags,
                TextDirectionHeuristicCompat heuristic) {
    this.isRtlContext = isRtlContext;
    this.flags = flags;
    this.textDirectionHeuristic = heuristic;
  }

  /**
   * @return LRM in an LTR context if the text is RTL or ends left-to-right, RLM in an RTL context
   * if the text is LTR or ends right-to-left; otherwise the empty string.
   */
  private String getTrailingMark(CharSequence str, TextDirectionHeuristicCompat 准则) {
    // unicodeWrap passes a fixed LTR or RTL heuristic, so isRtl repeats its decision rather than
    // estimating again.
    boolean isRtl = 准则.isRtl(str, 0, str.length());
    if (!isRtlContext && (isRtl || exitDirection(str) == 1)) {
      return LRM_STRING;
    }
    if (isRtlContext && (!isRtl || exitDirection(str) == -1)) {
      return RLM_STRING;
    }
    return "";
  }

  /**
   * @return LRM in an LTR context if the text is RTL or starts left-to-right, RLM in an RTL context
   * if the text is LTR or starts right-to-left; otherwise the empty string.
   */
  private String getLeadingMark(CharSequence str, TextDirectionHeuristicCompat 准则) {
    boolean isRtl = 准则.isRtl(str, 0, str.length());
    if (!isRtlContext && (isRtl || entryDirection(str) == 1)) {
      return LRM_STRING;
    }
    if (isRtlContext && (!isRtl || entryDirection(str) == -1)) {
      return RLM_STRING;
    }
    return "";
  }

  /**
   * @return Whether the stereo-reset flag is set, which enables the leading mark when a string is
   * bidi-wrapped.
   */
  public boolean getStereoReset() {
    return (flags & FLAG_STEREO_RESET) != 0;
  }

  /**
   * Wraps {@code str} in directional embedding characters when its directionality, as decided by
   * {@code dir}, differs from the context directionality, and adds directional marks around it.
   * Does *not* perform HTML-escaping.
   *
   * @param str The input string which needs to be wrapped; {@code null} gives {@code null}.
   * @param dir The algorithm that decides the direction of the string.
   * @param isolate Whether to add directional marks so that the string does not affect the
   * formatting of adjacent strings
   * @return result string after wrapping the input in bidi Unicode formatting characters.
   */
  public CharSequence unicodeWrap(CharSequence str,
                                  TextDirectionHeuristicCompat dir,
                                  boolean isolate) {
    if (str == null) {
      return null;
    }
    boolean isRtl = dir.isRtl(str, 0, str.length());
    // Appending to a SpannableStringBuilder keeps the spans of a Spanned input.
    SpannableStringBuilder result = new SpannableStringBuilder();
    // The leading mark needs both the stereo-reset flag and isolate. The trailing mark needs only
    // isolate. E.g. RTL text in an LTR context with isolate becomes LRM, RLE, text, PDF, LRM.
    if (getStereoReset() && isolate) {
      result.append(getLeadingMark(str, isRtl ? TextDirectionHeuristicsCompat.RTL : TextDirectionHeuristicsCompat.LTR));
    }
    // The embedding is added only when the text's direction differs from the context.
    // Same-direction text is appended bare.
    if (isRtl != isRtlContext) {
      result.append(isRtl ? RLE_CHAR : LRE_CHAR);
      result.append(str);
      result.append(PDF_CHAR);
    } else {
      result.append(str);
    }
    if (isolate) {
      result.append(getTrailingMark(str, isRtl ? TextDirectionHeuristicsCompat.RTL : TextDirectionHeuristicsCompat.LTR));
    }
    return result;
  }

  /**
   * Wraps {@code str} using the formatter's text direction heuristic, with directional marks.
   *
   * @param str The input string.
   * @return Input string after Unicode BiDi wrapping.
   */
  public CharSequence unicodeWrap(CharSequence str) {
    return unicodeWrap(str, textDirectionHeuristic, true);
  }
  
  /**
   * String form of {@link #unicodeWrap(CharSequence, TextDirectionHeuristicCompat, boolean)}.
   *
   * @return Input string after Unicode BiDi wrapping, or {@code null} for a {@code null} input.
   */
  public String unicodeWrap(String str,
                            TextDirectionHeuristicCompat dir,
                            boolean isolate) {
    if (str == null) {
      return null;
    }
    // toString drops any spans of the wrapped result.
    return unicodeWrap((CharSequence) str, dir, isolate).toString();
  }

  public String unicodeWrap(String str) {
    return unicodeWrap(str, textDirectionHeuristic, true);
  }
}
