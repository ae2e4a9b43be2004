package solnotra.zpe.transpilers;

/**
 * Translates compiled YASS into a TypeScript program that the TypeScript compiler accepts under
 * its strict defaults: the JavaScript translation with every variable, parameter and function
 * typed as any, since YASS values change type freely.
 */
public class TypeScriptTranspiler extends JavaScriptTranspiler {

    @Override
    protected String annotation() {
        return ": any";
    }

    @Override
    protected String transpilerLabel() {
        return "ZenTypeScript";
    }

    /**
     * The node global the runtime uses is declared, so no type package is needed.
     */
    @Override
    protected String prologue() {
        return "declare const process: any;\n" + super.prologue();
    }
}
