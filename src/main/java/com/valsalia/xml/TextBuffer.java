/*
 * Collects full text match options and rejects conflicting ones. The int options conflict only
 * when a different non-zero value is already stored. The object options (thesaurus, stop words and
 * extension) may be set only once. Every conflict raises XmlException with err:FTST0019. mergeFrom
 * passes each option that is set in another buffer through these same setters, so merging runs the
 * same checks.
 */
package com.valsalia.xml;

/**
 * Full text match options. Each option may be given only once, or must agree
 * with the value that was given before.
 */
class TextBuffer {
    /**
     * A null or 0 value means the option is not set, and the setters treat that state as free to
     * fill.
     */
    protected ParseContext thesaurusOption;
    protected int stemming;
    protected int diacritics;
    protected int caseMode;
    protected String language;
    protected int wildcards;
    protected NamePair stopWordOption;
    protected RowBase extensionOption;

    /**
     * Options that are unset in other are skipped, so merging an empty buffer changes nothing. If
     * a conflict is thrown part way through, the options merged before it stay in this buffer.
     */
    protected void mergeFrom(TextBuffer other) throws XmlException {
        if (other.language != null)
            setLanguage(other.language);
        if (other.wildcards != 0)
            setWildcards(other.wildcards);
        if (other.thesaurusOption != null)
            setThesaurusOption(other.thesaurusOption);
        if (other.stemming != 0)
            setStemming(other.stemming);
        if (other.diacritics != 0)
            setDiacritics(other.diacritics);
        if (other.stopWordOption != null)
            setStopWordOption(other.stopWordOption);
        if (other.caseMode != 0)
            setCaseMode(other.caseMode);
        if (other.extensionOption != null)
            setExtensionOption(other.extensionOption);
    }

    protected void setLanguage(String language) throws XmlException {
        // Only "en" is accepted. Any other value, including null, throws FTST0009 before the
        // conflict check is reached.
        if ("en".equals(language)) {
            // Repeating the same language passes: setLanguage("en") twice leaves "en" stored
            // without an error.
            if (this.language != null && !this.language.equals(language)) {
                throw new XmlException(2, "err:FTST0019", this.language + " and " + language + " are conflicting language match options");
            } else {
                this.language = language;
            }
        } else {
            throw new XmlException(2, "err:FTST0009", "Full text for " + language + " doesn't be supported now");
        }
    }

    protected void setWildcards(int wildcards) throws XmlException {
        // Example: with 1 stored, passing 1 again passes and passing 2 throws. Passing 0 also
        // throws, because 0 differs from 1. Passing 0 while nothing is stored keeps the option
        // unset.
        if (this.wildcards != 0 && this.wildcards != wildcards) {
            throw new XmlException(2, "err:FTST0019", "'wildcards' and 'no wildcards' are conflicting match options");
        } else {
            this.wildcards = wildcards;
        }
    }

    protected void setThesaurusOption(ParseContext thesaurusOption) throws XmlException {
        // Unlike the int options, a second thesaurus option throws even if it equals the first,
        // because only the null check is made.
        if (this.thesaurusOption != null) {
            throw new XmlException(2, "err:FTST0019", "'FTThesaurusOption can't be defined more than one time");
        } else {
            this.thesaurusOption = thesaurusOption;
        }
    }

    protected void setStemming(int stemming) throws XmlException {
        if (this.stemming != 0 && this.stemming != stemming) {
            throw new XmlException(2, "err:FTST0019", "'stemming' and 'no stemming' are conflicting match options");
        } else {
            this.stemming = stemming;
        }
    }

    protected void setDiacritics(int diacritics) throws XmlException {
        if (this.diacritics != 0 && this.diacritics != diacritics) {
            throw new XmlException(2, "err:FTST0019", "'diacritics insensitive' and 'diacritics sensitive' are conflicting match options");
        } else {
            this.diacritics = diacritics;
        }
    }

    protected void setStopWordOption(NamePair stopWordOption) throws XmlException {
        if (this.stopWordOption != null) {
            throw new XmlException(2, "err:FTST0019", "'FTStopWordOption can't be defined more than one time");
        } else {
            this.stopWordOption = stopWordOption;
        }
    }

    protected void setCaseMode(int caseMode) throws XmlException {
        if (this.caseMode != 0 && this.caseMode != caseMode) {
            throw new XmlException(2, "err:FTST0019", "conflicting full text case options");
        } else {
            this.caseMode = caseMode;
        }
    }

    protected void setExtensionOption(RowBase extensionOption) throws XmlException {
        // As with thesaurus and stop words, any second extension option conflicts, whatever its
        // value.
        if (this.extensionOption != null) {
            throw new XmlException(2, "err:FTST0019", "conflicting full text extension options");
        } else {
            this.extensionOption = extensionOption;
        }
    }

}
