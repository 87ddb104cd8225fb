/*
 * Exposes the host's beans over HTTP through BeanFactoryHelper: a list of every bean with its type
 * and class loader, the methods of one bean, and removal of a bean. The class marks its endpoints
 * publicPermission true, and removeBean marks itself false. Each endpoint answers a LoomResult.
 */
package com.zalmevel.loom.monitor.controller;

import cn.hutool.core.util.ReflectUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zalmevel.common.authority.annotation.WeaPermission;
import com.zalmevel.loom.core.entity.LoomResult;
import com.zalmevel.loom.core.helper.BeanFactoryHelper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/loom/monitor/bean")
@RestController
@WeaPermission(publicPermission = true)
public class BeanController {

    /**
     * logger
     */
    private static final Logger log = LoggerFactory.getLogger(BeanController.class);

    @Autowired
    private BeanFactoryHelper beanFactoryHelper;

    /**
     * remove bean
     */
    @GetMapping("/removeBean")
    @WeaPermission(publicPermission = false)
    public LoomResult<Boolean> removeBean(String beanName) {

        try {

            // The lookup throws for an unknown name before anything is removed, and creates the
            // singleton if it was not made yet.
            beanFactoryHelper.getBean(beanName);
            beanFactoryHelper.removeBeanDefinition(beanName);
            beanFactoryHelper.removeSingleton(beanName);

            return LoomResult.success(true);
        } catch (Exception e) {
            // A failure still answers code 200, with data false and the exception's message in
            // msg.
            LoomResult<Boolean> result = LoomResult.success(false);
            result.setMsg(e.getMessage());
            return result;
        }
    }

    /**
     * methods
     */
    @GetMapping("/methods")
    public LoomResult<Map<String, Object>> methods(String beanName) {
        Map<String, Object> res = Maps.newHashMap();
        res.put("beanName", beanName);

        try {

            Object beanObj = beanFactoryHelper.getBean(beanName);
            // getUserClass unwraps a CGLIB subclass to the declared bean class, while the methods
            // below are read from the runtime class itself.
            res.put("beanType", ClassUtils.getUserClass(beanObj.getClass()).getName());
            List<String> methods = Lists.newArrayList();
            // ReflectUtil.getMethods gathers the methods of the class and its superclasses, and
            // each is listed by its Method.toString signature.
            Method[] methodsArr = ReflectUtil.getMethods(beanObj.getClass());
            for (Method method : methodsArr) {
                methods.add(method.toString());
            }
            res.put("methods", methods);
        } catch (Exception e) {
            return LoomResult.fail(e.getMessage());
        }

        return LoomResult.success(res);
    }

    /**
     * get all bean list
     */
    @GetMapping("/getAllBeanList")
    public LoomResult<Map<String, Object>> getAllBeanList() {
        Map<String, Object> map = Maps.newHashMap();

        List<Map<String, Object>> res = Lists.newArrayList();
        for (String beanDefinitionName : beanFactoryHelper.getApplicationContext().getBeanDefinitionNames()) {
            // Each listed bean is looked up, which creates any lazy singleton; an exception here
            // is not caught and ends the call.
            Object bean = beanFactoryHelper.getBean(beanDefinitionName);
            Map<String, Object> mp = Maps.newHashMap();
            mp.put("beanName", beanDefinitionName);
            // Here beanType holds the Class object itself, not its name as in methods, so the JSON
            // serializer decides how it is shown.
            mp.put("beanType", ClassUtils.getUserClass(bean));
            ClassLoader beanClassLoader = ClassUtils.getUserClass(bean).getClassLoader();
            // A class from the bootstrap loader reports a null loader, so such beans carry no
            // loader fields.
            if (Objects.nonNull(beanClassLoader)) {
                mp.put("classloader", beanClassLoader.getClass().getName());
                // The same hash goes out twice: as hex text here (255 gives "ff") and as a decimal
                // int in hashcode.
                mp.put("classloaderhash", Integer.toString(beanClassLoader.hashCode(), 16));
                mp.put("hashcode", beanClassLoader.hashCode());
            }
            res.add(mp);
        }

        map.put("beans", res);
        // ClassUtils picks the current thread's context loader first when one is set.
        map.put("defaultClassLoader", ClassUtils.getDefaultClassLoader().getClass().getName());
        map.put("beanFactoryType", beanFactoryHelper.getApplicationContext().getClass().getName());
        return LoomResult.success(map);
    }

}
