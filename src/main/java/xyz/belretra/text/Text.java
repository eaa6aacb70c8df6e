package xyz.belretra.text;

/**
 * Утильные функции для работы с текстом
 */
public class Text {
    /**
     * Разбивает текст на строки (разделители \r\n, \n или \r)
     * @param text текст
     * @return строки
     */
    public static String[] splitNewLines(String text) {
        if( text==null )throw new IllegalArgumentException("text==null");
        return text.split("\r\n|\n|\r", -1);
    }
    
    /**
     * Представляет байты в виде hex строки (нижний регистр, две цифры на байт)
     * @param bytes байты
     * @return hex строка
     */
    public static String getHex(byte[] bytes) {
        if( bytes==null )throw new IllegalArgumentException("bytes==null");
        StringBuilder sb = new StringBuilder();
        for( byte b : bytes ){
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
