// Local Parse Server for the app and its tests: http://127.0.0.1:1337/parse, PostgreSQL behind it.
// The app id and client key match the app's R.string.parse_id / parse_client_key (res/values/sync.xml).
process.env.PARSE_SERVER_LOGS_FOLDER ||= 'null'; // no ./logs files (read when parse-server loads)
const { ParseServer } = require('parse-server');
const env = (k, d) => process.env[k] || d;
const port = Number(env('PARSE_PORT', 1337));

ParseServer.startApp({
  appId: env('PARSE_APP_ID', 'testAppId'),
  clientKey: env('PARSE_CLIENT_KEY', 'testClientKey'),
  masterKey: env('PARSE_MASTER_KEY', 'testMasterKey'),
  databaseURI: env('PARSE_DATABASE_URI', 'postgres://parse:parse@127.0.0.1:5432/parse'),
  serverURL: `http://127.0.0.1:${port}/parse`,
  mountPath: '/parse',
  host: '127.0.0.1',            // loopback only (default is 0.0.0.0)
  port,
  // Parse.com-era client behaviour that the app's SDK (1.17.3) expects and 7.x turned off by default:
  allowClientClassCreation: true,          // the app's first save of a class creates it
  enforcePrivateUsers: false,              // users readable by others, as on parse.com
  encodeParseObjectInCloudFunction: true,  // objects in cloud results as {__type:'Object'}
}).catch((e) => { console.error(e); process.exit(1); });
