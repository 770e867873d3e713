package quasalor.admedfx.tables;

import java.util.List;

import org.apache.cayenne.access.types.ExtendedType;
import org.apache.cayenne.access.types.ExtendedTypeFactory;
import org.apache.cayenne.configuration.Constants;
import org.apache.cayenne.configuration.RuntimeProperties;
import org.apache.cayenne.dba.hsqldb.HSQLDBAdapter;
import org.apache.cayenne.di.Inject;

import others.mongo.PrimaryKeyType;

/**
 * The HSQLDB adapter of the demo node (cayenne-Local.xml). It also knows the project's
 * PrimaryKeyType, so TestMyGuid can read its binary key as a PrimaryKey.
 */
public class LocalHSQLDBAdapter extends HSQLDBAdapter {

	public LocalHSQLDBAdapter(@Inject RuntimeProperties runtimeProperties,
			@Inject(Constants.SERVER_DEFAULT_TYPES_LIST) List<ExtendedType> defaultExtendedTypes,
			@Inject(Constants.SERVER_USER_TYPES_LIST) List<ExtendedType> userExtendedTypes,
			@Inject(Constants.SERVER_TYPE_FACTORIES_LIST) List<ExtendedTypeFactory> extendedTypeFactories) {
		super(runtimeProperties, defaultExtendedTypes, userExtendedTypes, extendedTypeFactories);
		getExtendedTypes().registerType(new PrimaryKeyType());
	}
}
