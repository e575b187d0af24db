package br.com.fenrora.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * Classe para gerenciar melhor os scroll views de listas do aplicativo.
 *
 * Quando o app recria uma lista, ao voltar para onde esta o scrollview ele sera posicionado no top. Para melhorar a
 * navegacao vamos resgatar a posicao que ele estava antes de recriar a lista.
 *
 */
public class NavigationUtils
{

    public static final String SCROLL_POSITION_PREFIX = "scroll_";


    /**
     * Resgata a posicao do scroll view da lista referente a nome
     *
     * @param context
     * @param nome
     *                scrollview
     * @return Posicao Y do scrollview
     */
    public static int getScrollPosition( Context context, String nome )
    {
        return PreferenceManager.getDefaultSharedPreferences( context ).getInt( SCROLL_POSITION_PREFIX + nome, 0 );
    }


    /**
     * Salvar posicao do scroll view referente a nome
     *
     * @param context
     * @param nome
     *                lista
     * @param position
     *                posicao y do scrollview
     */
    public static void saveScrollPosition( Context context, String nome, int position )
    {

        // Nao salva posicao se for menor que zero
        if ( ( position >= 0 ) && ( nome != null ) && !nome.equals( "" ) )
        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( context );
            SharedPreferences.Editor editor = pref.edit();

            editor.putInt( SCROLL_POSITION_PREFIX + nome, position );
            editor.apply();
        }
    }


    /**
     * Zerar todas as posicoes de scroll views
     *
     * @param context
     */
    public static void resetScrollPosition( Context context )
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( context );
        final SharedPreferences.Editor edit = sharedPreferences.edit();

        // Percorrer todas preferencias do shared preferences para resetar apenas as referentes a lista
        for ( Map.Entry<String, ?> keyEntry : sharedPreferences.getAll().entrySet() )
        {
            final String key = keyEntry.getKey();
            if ( key.contains( SCROLL_POSITION_PREFIX ) )
            {
                edit.remove( key );
            }
        }
        edit.apply();
    }
}
