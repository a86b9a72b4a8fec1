// Stand-in for the host application's API: the host's base dialect for query languages other than SQL.
package com.renritor.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jkiss.dbeaver.model.DBPKeywordType;
import org.jkiss.dbeaver.model.sql.SQLDialect;

public abstract class NoSQLDialect implements SQLDialect {

    private final Set<String> functions = new LinkedHashSet<>();
    private final Map<String, DBPKeywordType> keywords = new HashMap<>();
    private final Set<String> completionStatementKeywords = new LinkedHashSet<>();

    protected void addFunctions(Collection<String> names) {
        functions.addAll(names);
    }

    protected void addKeywords(Collection<String> words, DBPKeywordType type) {
        for (String word : words) {
            keywords.put(word, type);
        }
    }

    protected void addCompletionStatementKeywords(String[] words) {
        completionStatementKeywords.addAll(Arrays.asList(words));
    }

    public Set<String> getFunctions() {
        return functions;
    }

    /**
     * Null for a word that is not a keyword.
     */
    public DBPKeywordType getKeywordType(String word) {
        return keywords.get(word);
    }

    public Set<String> getCompletionStatementKeywords() {
        return completionStatementKeywords;
    }

    @Override
    public boolean validIdentifierStart(char c) {
        return Character.isLetter(c);
    }
}
