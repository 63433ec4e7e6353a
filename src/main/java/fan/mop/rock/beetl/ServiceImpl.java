/*
 * Base service exposing the BeetlSQL mapper named by its first type argument, plus lambda queries
 * over it. sqlManager must be injected before either method is used.
 */
package fan.mop.rock.beetl;

import com.google.inject.Inject;

import fan.mop.rock.utils.ToolKit;

import org.beetl.sql.core.SQLManager;
import org.beetl.sql.core.query.LambdaQuery;
import org.beetl.sql.mapper.BaseMapper;

public class ServiceImpl<D extends BaseMapper<E>, E> {

    @Inject
    protected SQLManager sqlManager;

    /**
     * Runs during construction, before field injection.
     */
    private final Class<D> baseMapperClass = currentMapperClass();

    public D mapper() {
        return sqlManager.getMapper(baseMapperClass);
    }

    public LambdaQuery<E> lambdaQuery() {
        return mapper().createLambdaQuery();
    }

    protected Class<D> currentMapperClass() {
        return (Class<D>) ToolKit.getSuperClassGenericType(this.getClass(), 0);
    }

}
