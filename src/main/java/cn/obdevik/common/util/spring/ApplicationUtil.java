/*
 * Keeps the running Spring ApplicationContext in a static field so code outside the container can
 * reach it. The field stays null until Spring calls setApplicationContext.
 */
package cn.obdevik.common.util.spring;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有运行中的ApplicationContext
 * <p>
 * 作为BeanFactoryPostProcessor先于普通Bean创建，文件客户端创建时上下文已设置
 * </p>
 */
@Component
public class ApplicationUtil implements ApplicationContextAware, BeanFactoryPostProcessor {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        // A static field written from an instance callback, so every caller of
        // getApplicationContext sees this one context.
        applicationContext = context;
    }

    /**
     * Makes no change to the bean factory; implementing the interface is what gets this bean
     * created early.
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

}
