package xyz.belretra.text.template;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Простой шаблон текста: ${name} заменяется значением,
 * ${name:&lt;N} и ${name:&gt;N} - значением, выровненным влево / вправо в поле шириной N (после align())
 */
public class BasicTemplate {
    private static final Pattern var = Pattern.compile("\\$\\{(\\w+)(?::([<>])(\\d+))?\\}");
    
    protected String template = null;
    protected Map<String,Object> values = new HashMap<String,Object>();
    protected boolean align = false;
    
    /**
     * Конструктор
     * @param template текст шаблона
     */
    public BasicTemplate(String template) {
        if( template==null )throw new IllegalArgumentException("template==null");
        this.template = template;
    }
    
    /**
     * Создает шаблон
     * @param template текст шаблона
     * @return шаблон
     */
    public static BasicTemplate template(String template) {
        return new BasicTemplate(template);
    }
    
    /**
     * Указывает значение переменной
     * @param name имя переменной
     * @param value значение
     * @return этот шаблон
     */
    public BasicTemplate bind(String name, Object value) {
        values.put(name, value);
        return this;
    }
    
    /**
     * Включает выравнивание значений по ширине поля
     * @return этот шаблон
     */
    public BasicTemplate align() {
        align = true;
        return this;
    }
    
    /**
     * Вычисляет шаблон, не указанные переменные остаются как есть
     * @return текст
     */
    public String eval() {
        Matcher m = var.matcher(template);
        StringBuilder sb = new StringBuilder();
        while( m.find() ){
            String name = m.group(1);
            if( !values.containsKey(name) ){
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
                continue;
            }
            String value = String.valueOf(values.get(name));
            if( align && m.group(2)!=null ){
                String format = "%"+(m.group(2).equals("<") ? "-" : "")+m.group(3)+"s";
                value = String.format(format, value);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
