-- Stand-in content for the content server's biblioteca.db: the five tables that DBDataHandler
-- queries, with made-up rows. ContentServer builds stubs/www/biblioteca.db from it at start.
CREATE TABLE param (key TEXT, value TEXT);
INSERT INTO param VALUES ('index.html', '<html><head><meta charset="utf-8"><link rel="stylesheet" href="basscss.min.css"></head><body class="p2"><img src="logosqm.jpg"><h1 class="h2">Biblioteca de productos</h1><a href="search.html">Buscar</a></body></html>');
INSERT INTO param VALUES ('product.html', '<html><head><meta charset="utf-8"><link rel="stylesheet" href="basscss.min.css"></head><body class="p2"><img src="icon-product.png"><h1 class="h2">Producto</h1></body></html>');
INSERT INTO param VALUES ('crop.html', '<html><head><meta charset="utf-8"><link rel="stylesheet" href="basscss.min.css"></head><body class="p2"><img src="icon-cultivo.png"><h1 class="h2">Cultivo</h1></body></html>');
INSERT INTO param VALUES ('program.html', '<html><head><meta charset="utf-8"><link rel="stylesheet" href="basscss.min.css"></head><body class="p2"><h1 class="h2">Programa nutricional</h1></body></html>');
INSERT INTO param VALUES ('search.html', '<html><head><meta charset="utf-8"><link rel="stylesheet" href="basscss.min.css"></head><body class="p2"><img src="img_buscar.png"><h1 class="h2">Buscar</h1></body></html>');

CREATE TABLE image (id INTEGER PRIMARY KEY, url TEXT, downloaded INTEGER DEFAULT 0);
INSERT INTO image (id, url) VALUES (1, 'http://localhost:8000/nitrofol.png');
INSERT INTO image (id, url) VALUES (2, 'http://localhost:8000/fosfomax.png');
INSERT INTO image (id, url) VALUES (3, 'http://localhost:8000/maiz.png');

CREATE TABLE program (id INTEGER PRIMARY KEY, key TEXT, image TEXT, description TEXT);
INSERT INTO program VALUES (1, 'maiz-alto-rendimiento', 'maiz.png', 'Programa para maíz de alto rendimiento');

CREATE TABLE crop (id INTEGER PRIMARY KEY, name TEXT, image TEXT, description TEXT, program_option TEXT, stage_image TEXT, disorder_menu TEXT, disorder_image TEXT, program_array TEXT, file_array TEXT);
INSERT INTO crop VALUES (1, 'Maíz', 'maiz.png', 'Cereal de verano', '1', 'verfasefenologica.png', 'Deficiencias', 'verdesordenesnutricionales.png', 'maiz-alto-rendimiento', NULL);
INSERT INTO crop VALUES (2, 'Tomate', NULL, 'Hortaliza de invernadero', '0', NULL, NULL, NULL, NULL, NULL);

CREATE TABLE product (id INTEGER PRIMARY KEY, name TEXT, market_name TEXT, image TEXT, background_image TEXT, description TEXT, technical_information TEXT, crop_relation TEXT, brand_image TEXT, search TEXT, file_array TEXT);
INSERT INTO product VALUES (1, 'Nitrofol K', 'Nitrofol', 'nitrofol.png', NULL, 'Fertilizante foliar nitrogenado', 'N 20%, K 10%', 'Maíz, Trigo', NULL, '<a href="product.html?id=1">Nitrofol K</a>', NULL);
INSERT INTO product VALUES (2, 'Fosfomax', 'Fosfomax', 'fosfomax.png', NULL, 'Fertilizante fosf&oacute;rico soluble', 'P 52%', 'Tomate, Papa', NULL, '<a href="product.html?id=2">Fosfomax</a>', NULL);
