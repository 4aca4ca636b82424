/*
 * Stand-in for the ArkTS language plugin's parser: a small tolerant parser that turns .ets, .ts and
 * .js text into the tree of com.huawei.ace.language.psi. It never fails: what it does not know
 * stays as tokens of the nearest node.
 */
package com.huawei.ace.language;

import com.huawei.ace.language.psi.JavaScriptArrowFunction;
import com.huawei.ace.language.psi.JavaScriptBlockStatement;
import com.huawei.ace.language.psi.JavaScriptClassDeclaration;
import com.huawei.ace.language.psi.JavaScriptClassElement;
import com.huawei.ace.language.psi.JavaScriptConstructorDeclaration;
import com.huawei.ace.language.psi.JavaScriptExpressionStatement;
import com.huawei.ace.language.psi.JavaScriptFieldDefinition;
import com.huawei.ace.language.psi.JavaScriptFunctionDeclaration;
import com.huawei.ace.language.psi.JavaScriptIdentifierName;
import com.huawei.ace.language.psi.JavaScriptImportDeclaration;
import com.huawei.ace.language.psi.JavaScriptImportedBinding;
import com.huawei.ace.language.psi.JavaScriptMemberExpression;
import com.huawei.ace.language.psi.JavaScriptMethodDefinition;
import com.huawei.ace.language.psi.JavaScriptNewExpression;
import com.huawei.ace.language.psi.JavaScriptParameterList;
import com.huawei.ace.language.psi.JavaScriptReferenceType;
import com.huawei.ace.language.psi.JavaScriptTypeAnnotation;
import com.huawei.ace.language.psi.JavaScriptVariableStatement;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.TreeElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses ArkTS text. Whitespace and comments before a statement, declaration or member stay
 * outside it, as its previous siblings.
 */
public final class ArkTSParser {
    /**
     * Unlike an ArkTS or TypeScript lexer, this pattern has no regular-expression literals, so
     * text such as /ab+/g comes out as punctuation and identifier tokens, and a template string
     * stays a single literal token whose ${...} parts are never parsed as expressions.
     */
    private static final Pattern TOKEN = Pattern.compile("(\\s+)|(//[^\\n]*|/\\*.*?(?:\\*/|$))"
            + "|('[^'\\\\\\n]*+(?:\\\\.[^'\\\\\\n]*+)*+'?|\"[^\"\\\\\\n]*+(?:\\\\.[^\"\\\\\\n]*+)*+\"?"
            + "|`[^`\\\\]*+(?:\\\\.[^`\\\\]*+)*+`?|\\.?\\d[\\w.]*)"
            + "|([\\p{L}_$][\\p{L}\\p{N}_$]*)|(=>|\\.\\.\\.|\\?\\.(?!\\d)|.)", Pattern.DOTALL);
    private static final int WHITESPACE = 1;
    private static final int COMMENT = 2;
    private static final int LITERAL = 3;
    private static final int IDENTIFIER = 4;
    private static final int PUNCTUATION = 5;
    private static final int KEYWORD = 6;
    private static final int END = 0;
    private static final Set<String> KEYWORDS = Set.of("break", "case", "catch", "class", "const", "continue",
            "debugger", "default", "delete", "do", "else", "enum", "export", "extends", "false", "finally", "for",
            "function", "if", "import", "in", "instanceof", "new", "null", "return", "super", "switch", "this",
            "throw", "true", "try", "typeof", "var", "void", "while", "with", "yield", "let", "static", "implements",
            "interface", "package", "private", "protected", "public", "await", "struct", "abstract", "async",
            "readonly", "declare", "constructor", "override", "any", "boolean", "number", "string", "symbol",
            "bigint", "unknown", "never", "object", "undefined");
    private static final Set<String> MODIFIERS = Set.of("export", "default", "declare", "abstract", "async",
            "private", "public", "protected", "static", "readonly", "override", "accessor", "get", "set");
    /**
     * A word is a modifier only when none of these follows it; then it is a name.
     */
    private static final Set<String> NOT_AFTER_MODIFIER = Set.of("", "(", ")", "=", ":", ";", "?", "!", "<", ",",
            "}", ".", "=>");
    private static final Set<String> VARIABLE_KEYWORDS = Set.of("let", "const", "var");
    private static final Set<String> OPERATORS = Set.of("=", "+", "-", "*", "/", "%", "<", ">", "!", "&", "|",
            "^", "~", "?", ":", "in", "instanceof");
    private static final Set<String> PREFIXES = Set.of("!", "-", "+", "~", "...", "typeof", "void", "delete",
            "await", "yield");
    private static final Set<String> LITERAL_KEYWORDS = Set.of("this", "super", "null", "true", "false",
            "undefined", "import");
    private static final Set<String> TYPE_PREFIXES = Set.of("keyof", "typeof", "readonly", "unique", "infer", "new");
    /**
     * Tokens that end a "(...): type" before any "=>", so it is no arrow function.
     */
    private static final Set<String> ARROW_RETURN_TYPE_ENDS = Set.of(";", ",", ")", "]", "}", "{", "=");
    private static final Set<String> DECLARATION_NAME_AFTER = Set.of("", "class", "struct", "function", "let",
            "const", "var", "interface", "enum", "type");
    private static final Set<String> PARAMETER_NAME_AFTER = Set.of("", "(", ",", "...", "private", "public",
            "protected", "readonly");

    private final String text;
    private final List<Token> tokens = new ArrayList<>();
    private final List<Token> significant = new ArrayList<>();
    private final List<TreeElement> built = new ArrayList<>();
    private int pos;
    private int next;

    private record Token(int kind, int start, int end, String text) {
    }

    private ArkTSParser(String text) {
        this.text = text;
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) {
            int kind = WHITESPACE;
            while (matcher.group(kind) == null) {
                kind++;
            }
            if (kind == IDENTIFIER && KEYWORDS.contains(matcher.group())) {
                kind = KEYWORD;
            }
            Token token = new Token(kind, matcher.start(), matcher.end(), matcher.group());
            tokens.add(token);
            if (kind != WHITESPACE && kind != COMMENT) {
                significant.add(token);
            }
        }
    }

    /**
     * Parses the file's text into its children and returns the file.
     */
    public static PsiFile parse(PsiFile file) {
        ArkTSParser parser = new ArkTSParser(file.getText());
        parser.until("", parser::statement);
        parser.flush();
        file.addChildren(parser.built);
        return file;
    }

    /**
     * Returns the name identifiers that a declaration declares, in text order: the name of a class,
     * function, method, field or of a variable statement's first variable, the parameters of a
     * parameter list, or the interfaces, enums and type aliases of a file.
     */
    public static List<JavaScriptIdentifierName> declaredNames(PsiElement declaration) {
        Set<String> after = declaration instanceof JavaScriptParameterList ? PARAMETER_NAME_AFTER
                : DECLARATION_NAME_AFTER;
        List<JavaScriptIdentifierName> names = new ArrayList<>();
        String previous = "";
        for (PsiElement child : declaration.getChildren()) {
            if (child instanceof PsiWhiteSpace || child instanceof PsiComment) {
                continue;
            }
            if (child instanceof JavaScriptIdentifierName && after.contains(previous)) {
                names.add((JavaScriptIdentifierName) child);
            }
            previous = child.getText();
        }
        return names;
    }

    // ---- the token stream and the tree under construction

    private String la(int k) {
        return pos + k < significant.size() ? significant.get(pos + k).text() : "";
    }

    private int kind(int k) {
        return pos + k < significant.size() ? significant.get(pos + k).kind() : END;
    }

    private boolean at(String tokenText) {
        return la(0).equals(tokenText);
    }

    private boolean newlineBefore() {
        return pos > 0 && pos < significant.size()
                && text.lastIndexOf('\n', significant.get(pos).start()) >= significant.get(pos - 1).end();
    }

    private void flush() {
        while (next < tokens.size() && (pos >= significant.size() || tokens.get(next) != significant.get(pos))) {
            Token token = tokens.get(next++);
            built.add((token.kind() == WHITESPACE ? new PsiWhiteSpace() : new PsiComment())
                    .setRange(token.start(), token.end()));
        }
    }

    private void bump() {
        take(kind(0) == IDENTIFIER);
    }

    /**
     * Takes the token as a plain leaf: a contextual keyword, such as 'as' or 'from', where it acts as one.
     */
    private void keyword() {
        take(false);
    }

    private void take(boolean name) {
        if (pos >= significant.size()) {
            return;
        }
        flush();
        Token token = tokens.get(next++);
        pos++;
        built.add((name ? new JavaScriptIdentifierName() : new TreeElement()).setRange(token.start(), token.end()));
    }

    private void bumpTo(int k) {
        for (int target = pos + k; pos < target && pos < significant.size(); ) {
            bump();
        }
    }

    private int mark() {
        flush();
        return built.size();
    }

    /**
     * Makes the node the parent of what was built since the mark, less trailing whitespace and
     * comments. Nothing is made when nothing was built.
     */
    private void done(int mark, TreeElement node) {
        int end = built.size();
        while (end > mark && (built.get(end - 1) instanceof PsiWhiteSpace || built.get(end - 1) instanceof PsiComment)) {
            end--;
        }
        if (end > mark) {
            List<TreeElement> children = built.subList(mark, end);
            node.addChildren(new ArrayList<>(children));
            children.clear();
            built.add(mark, node);
        }
    }

    /**
     * Runs the item until the closer or the end; an item that takes nothing gives up one token.
     */
    private void until(String closer, Runnable item) {
        while (pos < significant.size() && !at(closer)) {
            int before = pos;
            item.run();
            if (pos == before) {
                bump();
            }
        }
    }

    private void close(String closer) {
        if (at(closer)) {
            bump();
        }
    }

    /**
     * Returns the distance to the closer of the bracket at distance k, or to the end.
     */
    private int matching(int k) {
        int depth = 0;
        for (int i = k; ; i++) {
            String t = la(i);
            if (t.isEmpty()) {
                return i;
            }
            depth += "([{".contains(t) ? 1 : ")]}".contains(t) ? -1 : 0;
            if (depth == 0) {
                return i;
            }
        }
    }

    private void balanced() {
        bumpTo(matching(0) + 1);
    }

    /**
     * Returns the distance past the decorators and modifiers that start at distance k.
     */
    private int skipModifiers(int k) {
        while (true) {
            if (la(k).equals("@")) {
                k += kind(k + 1) == PUNCTUATION ? 1 : 2;
                while (la(k).equals(".")) {
                    k += 2;
                }
                k = la(k).equals("(") ? matching(k) + 1 : k;
            } else if (MODIFIERS.contains(la(k)) && !NOT_AFTER_MODIFIER.contains(la(k + 1))) {
                k++;
            } else {
                return k;
            }
        }
    }

    // ---- statements and declarations

    private void statement() {
        switch (la(0)) {
            case ";" -> bump();
            case "{" -> block();
            case "if", "while", "for", "switch", "with", "catch" -> {
                bump();
                if (at("await")) {
                    bump();
                }
                if (at("(")) {
                    header();
                }
                statement();
            }
            case "else", "try", "finally", "do" -> {
                bump();
                statement();
            }
            case "return", "throw" -> {
                bump();
                if (!at(";") && !at("}") && !newlineBefore()) {
                    expression();
                }
                close(";");
            }
            case "break", "continue" -> {
                bump();
                if (kind(0) == IDENTIFIER && !newlineBefore()) {
                    bump();
                }
                close(";");
            }
            case "case" -> {
                bump();
                expression();
                close(":");
            }
            case "import" -> {
                if (la(1).equals("(") || la(1).equals(".")) {
                    expressionStatement();
                } else {
                    importDeclaration();
                }
            }
            default -> declarationOrExpression();
        }
    }

    private void declarationOrExpression() {
        int k = skipModifiers(0);
        String keyword = la(k);
        if (keyword.equals("class") || keyword.equals("struct")) {
            classDeclaration(k);
        } else if (keyword.equals("function")) {
            int m = mark();
            bumpTo(k + 1);
            functionAfterKeyword();
            done(m, new JavaScriptFunctionDeclaration());
        } else if (VARIABLE_KEYWORDS.contains(keyword) && !la(k + 1).equals("enum")) {
            int m = mark();
            bumpTo(k);
            declarators();
            close(";");
            done(m, new JavaScriptVariableStatement());
        } else if (keyword.equals("type") && kind(k + 1) == IDENTIFIER) {
            bumpTo(k);
            keyword();
            bump();
            typeParameters();
            close("=");
            type();
            close(";");
        } else if (keyword.equals("interface") || keyword.equals("enum")
                || keyword.equals("const") && la(k + 1).equals("enum")
                || (keyword.equals("namespace") || keyword.equals("module")) && kind(k + 1) != PUNCTUATION) {
            until("{", this::bump);
            if (keyword.equals("interface")) {
                objectType();
            } else if (keyword.equals("enum") || keyword.equals("const")) {
                balanced();
            } else {
                block();
            }
        } else {
            bumpTo(k);
            expressionStatement();
        }
    }

    private void expressionStatement() {
        int m = mark();
        expression();
        close(";");
        done(m, new JavaScriptExpressionStatement());
    }

    private void block() {
        int m = mark();
        bump();
        until("}", this::statement);
        close("}");
        done(m, new JavaScriptBlockStatement());
    }

    /**
     * The parenthesized head of a control statement.
     */
    private void header() {
        bump();
        until(")", () -> {
            if (at("of")) {
                keyword();
            } else if (VARIABLE_KEYWORDS.contains(la(0))) {
                declarators();
            } else {
                expression();
            }
        });
        close(")");
    }

    private void declarators() {
        bump();
        do {
            close(",");
            if (at("{") || at("[")) {
                balanced();
            } else if (kind(0) == IDENTIFIER) {
                bump();
            }
            close("!");
            typeAnnotation();
            if (at("=")) {
                bump();
                assignment();
            }
        } while (at(","));
    }

    private void importDeclaration() {
        int m = mark();
        bump();
        if (at("type") && !la(1).equals("from") && !la(1).equals(",")) {
            keyword();
        }
        while (pos < significant.size() && !at("from") && !at(";") && kind(0) != LITERAL) {
            if (at("{")) {
                bump();
                until("}", () -> {
                    if (at("type") && kind(1) == IDENTIFIER && !la(1).equals("as")) {
                        keyword();
                    }
                    if (la(1).equals("as")) {
                        bump();
                        keyword();
                    }
                    binding();
                    close(",");
                });
                close("}");
            } else if (kind(0) == IDENTIFIER && !at("as")) {
                binding();
            } else {
                keyword();
            }
        }
        if (at("from")) {
            keyword();
        }
        if (kind(0) == LITERAL) {
            bump();
        }
        close(";");
        done(m, new JavaScriptImportDeclaration());
    }

    private void binding() {
        if (kind(0) == IDENTIFIER) {
            int m = mark();
            bump();
            done(m, new JavaScriptImportedBinding());
        }
    }

    private void classDeclaration(int k) {
        int m = mark();
        bumpTo(k + 1);
        if (kind(0) == IDENTIFIER) {
            bump();
        }
        typeParameters();
        until("{", this::bump);
        if (at("{")) {
            bump();
            until("}", this::member);
            close("}");
        }
        done(m, new JavaScriptClassDeclaration());
    }

    private void member() {
        int m = mark();
        bumpTo(skipModifiers(0));
        int f = mark();
        if (at("constructor") && la(1).equals("(")) {
            bump();
            functionRest();
            done(f, new JavaScriptConstructorDeclaration());
        } else if (!at(";") && !at("}")) {
            if (at("[")) {
                balanced();
            } else {
                bump();
            }
            if (at("?") || at("!")) {
                bump();
            }
            if (at("(") || at("<")) {
                functionRest();
                done(f, new JavaScriptMethodDefinition());
            } else {
                typeAnnotation();
                if (at("=")) {
                    bump();
                    assignment();
                }
                done(f, new JavaScriptFieldDefinition());
            }
        }
        if (at(";") || at(",")) {
            bump();
        }
        done(m, new JavaScriptClassElement());
    }

    /**
     * What follows the keyword 'function': an optional '*' and name, then the rest of the function.
     */
    private void functionAfterKeyword() {
        close("*");
        if (kind(0) == IDENTIFIER) {
            bump();
        }
        functionRest();
    }

    /**
     * What follows a function's name: type parameters, parameters, return type and body.
     */
    private void functionRest() {
        typeParameters();
        if (at("(")) {
            parameterList();
        }
        typeAnnotation();
        if (at("{")) {
            block();
        }
    }

    private void parameterList() {
        int m = mark();
        bump();
        until(")", () -> {
            bumpTo(skipModifiers(0));
            close("...");
            if (at("{") || at("[")) {
                balanced();
            } else if (!at(",")) {
                bump();
            }
            close("?");
            typeAnnotation();
            if (at("=")) {
                bump();
                assignment();
            }
            close(",");
        });
        close(")");
        done(m, new JavaScriptParameterList());
    }

    // ---- types

    private void typeParameters() {
        if (at("<")) {
            bump();
            until(">", () -> {
                if (kind(0) == IDENTIFIER) {
                    bump();
                }
                if (at("extends") || at("=")) {
                    bump();
                    type();
                }
                close(",");
            });
            close(">");
        }
    }

    private void typeArguments() {
        bump();
        until(">", () -> {
            type();
            close(",");
        });
        close(">");
    }

    private void typeAnnotation() {
        if (at(":")) {
            int m = mark();
            bump();
            type();
            done(m, new JavaScriptTypeAnnotation());
        }
    }

    private void type() {
        if (at("|") || at("&")) {
            bump();
        }
        typeOperand();
        while (at("|") || at("&") || at("is")) {
            bump();
            typeOperand();
        }
    }

    private void typeOperand() {
        while (TYPE_PREFIXES.contains(la(0))) {
            bump();
        }
        if (at("(")) {
            bump();
            until(")", () -> {
                bumpTo(skipModifiers(0));
                close("...");
                if (kind(0) == IDENTIFIER && (la(1).equals(":") || la(1).equals("?"))) {
                    bump();
                }
                close("?");
                close(":");
                type();
                close(",");
            });
            close(")");
            if (at("=>")) {
                bump();
                type();
            }
        } else if (at("{")) {
            objectType();
        } else if (at("[")) {
            bump();
            until("]", () -> {
                type();
                close(",");
            });
            close("]");
        } else if (kind(0) == IDENTIFIER) {
            int m = mark();
            bump();
            done(m, new JavaScriptReferenceType());
            while (at(".")) {
                bumpTo(2);
            }
            if (at("<")) {
                typeArguments();
            }
        } else if (kind(0) == LITERAL || kind(0) == KEYWORD) {
            bump();
        }
        while (at("[")) {
            bump();
            until("]", this::type);
            close("]");
        }
    }

    /**
     * An object type or an interface body: members with type annotations and method signatures.
     */
    private void objectType() {
        bump();
        until("}", () -> {
            bumpTo(skipModifiers(0));
            if (at("[")) {
                balanced();
            } else if (!at("(") && !at("<")) {
                bump();
            }
            close("?");
            if (at("(") || at("<")) {
                functionRest();
            } else {
                typeAnnotation();
            }
            if (at(";") || at(",")) {
                bump();
            }
        });
        close("}");
    }

    // ---- expressions

    private void expression() {
        assignment();
        while (at(",")) {
            bump();
            assignment();
        }
    }

    /**
     * Operands joined by operators; a ':' is an operator only after a '?' of the same level.
     */
    private void assignment() {
        int questions = 0;
        operand();
        while (true) {
            String t = la(0);
            if ((t.equals("as") || t.equals("satisfies")) && !newlineBefore()) {
                keyword();
                type();
                continue;
            }
            if (!OPERATORS.contains(t) || t.equals(":") && questions == 0) {
                return;
            }
            questions += t.equals("?") ? 1 : t.equals(":") ? -1 : 0;
            bump();
            operand();
        }
    }

    private void operand() {
        while (PREFIXES.contains(la(0))) {
            bump();
        }
        if (isArrowStart()) {
            arrowFunction();
            return;
        }
        int m = mark();
        String t = la(0);
        if (t.equals("new")) {
            bump();
            if (kind(0) != PUNCTUATION) {
                bump();
            }
            while (at(".")) {
                bumpTo(2);
            }
            if (at("<")) {
                typeArguments();
            }
            if (at("(")) {
                arguments();
            }
            done(m, new JavaScriptNewExpression());
        } else if (t.equals("(") || t.equals("[")) {
            bump();
            until(t.equals("(") ? ")" : "]", () -> {
                expression();
                close(",");
            });
            close(t.equals("(") ? ")" : "]");
        } else if (t.equals("{")) {
            objectLiteral();
        } else if (t.equals("function")) {
            bump();
            functionAfterKeyword();
        } else if (kind(0) == IDENTIFIER || kind(0) == LITERAL || LITERAL_KEYWORDS.contains(t)) {
            bump();
        } else {
            return;
        }
        postfix(m);
    }

    private void postfix(int m) {
        while (true) {
            if (at(".") || at("?.")) {
                bump();
                if (kind(0) != PUNCTUATION) {
                    bump();
                }
                done(m, new JavaScriptMemberExpression());
            } else if (at("(")) {
                arguments();
            } else if (at("[")) {
                bump();
                until("]", this::expression);
                close("]");
            } else if (at("!") && !la(1).equals("=")
                    || (at("+") || at("-")) && la(1).equals(la(0)) && !newlineBefore()) {
                bumpTo(at("!") ? 1 : 2);
            } else {
                return;
            }
        }
    }

    private void arguments() {
        bump();
        until(")", () -> {
            assignment();
            close(",");
        });
        close(")");
    }

    private void objectLiteral() {
        bump();
        until("}", () -> {
            if (at("...")) {
                bump();
                assignment();
            } else {
                bumpTo(skipModifiers(0));
                if (at("[")) {
                    balanced();
                } else if (!at(",")) {
                    bump();
                }
                close("?");
                if (at(":") || at("=")) {
                    bump();
                    assignment();
                } else if (at("(") || at("<")) {
                    functionRest();
                }
            }
            close(",");
        });
        close("}");
    }

    private boolean isArrowStart() {
        int k = at("async") && !la(1).equals("=>") ? 1 : 0;
        if (kind(k) == IDENTIFIER && la(k + 1).equals("=>")) {
            return true;
        }
        if (!la(k).equals("(")) {
            return false;
        }
        int close = matching(k);
        if (la(close + 1).equals("=>")) {
            return true;
        }
        if (!la(close + 1).equals(":")) {
            return false;
        }
        for (int i = close + 2; ; i++) {
            String t = la(i);
            if (t.equals("=>")) {
                return true;
            }
            if (t.isEmpty() || ARROW_RETURN_TYPE_ENDS.contains(t)) {
                return false;
            }
            i = t.equals("(") || t.equals("[") ? matching(i) : i;
        }
    }

    private void arrowFunction() {
        int m = mark();
        close("async");
        if (at("(")) {
            parameterList();
        } else {
            int p = mark();
            bump();
            done(p, new JavaScriptParameterList());
        }
        typeAnnotation();
        close("=>");
        if (at("{")) {
            block();
        } else {
            assignment();
        }
        done(m, new JavaScriptArrowFunction());
    }
}
